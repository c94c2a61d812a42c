/*
 * Per-view binding settings parsed from layout XML attributes such as jbind and jvisible.
 * fromAttributes stores the path strings verbatim, including any leading '!', along with the
 * boolean list flags; unknown attribute names are ignored and a null attribute set gives an
 * all-default config. Other classes read these fields directly, and DataBinder fills binder while
 * indexing the tree.
 */
package binding;

import android.util.AttributeSet;

public class ViewConfig {

    public String bindPath;
    public String clickMethod;
    public String heightPath;
    public String widthPath;
    public String backgroundRes;
    public String enablePath;
    public String visiblePath;
    public boolean listPartClick = false;
    public boolean listPartLongClick = false;
    /**
     * No attribute in fromAttributes sets this, so it stays false unless code assigns it.
     */
    public boolean traverseChildren = false;
    /**
     * Set by DataBinder when it indexes this view; null until then.
     */
    public DataBinder binder;

    public static ViewConfig fromAttributes(AttributeSet attrs) {
        if(attrs == null){
            return new ViewConfig();
        }
        ViewConfig config = new ViewConfig();
        for(int i = 0;i < attrs.getAttributeCount();i ++){
            String name = attrs.getAttributeName(i);
            switch (name){
                case "jvisible":
                    // Paths are stored raw; '!' negation is interpreted later by DataBinder and
                    // ViewBinder.
                    config.visiblePath = attrs.getAttributeValue(i);
                    break;
                case "jenable":
                    config.enablePath = attrs.getAttributeValue(i);
                    break;
                case "jbind":
                    config.bindPath = attrs.getAttributeValue(i);
                    break;
                case "jheight":
                    config.heightPath = attrs.getAttributeValue(i);
                    break;
                case "jwidth":
                    config.widthPath = attrs.getAttributeValue(i);
                    break;
                case "jbackground":
                    config.backgroundRes = attrs.getAttributeValue(i);
                    break;
                case "jclick":
                    config.clickMethod = attrs.getAttributeValue(i);
                    break;
                case "jvalidateMinLength":
                    attrs.getAttributeIntValue(i,0);
                    break;
                case "jvalidateMaxLength":
                    attrs.getAttributeIntValue(i,0);
                    break;
                case "jvalidateMsg":
                    attrs.getAttributeValue(i);
                    break;
                case "jlistPartClick":
                    config.listPartClick = attrs.getAttributeBooleanValue(i,false);
                    break;
                case "jlistPartLongClick":
                    config.listPartLongClick = attrs.getAttributeBooleanValue(i,false);
                    break;
                case "jformfield":
                    attrs.getAttributeBooleanValue(i,false);
                    break;
            }
        }
        return config;
    }
}
