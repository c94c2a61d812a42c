/*
 * Provides a panel for picking page elements by CSS selector and removing them. setSelector splits
 * a child-combinator chain into one candidate per level, from the innermost element outward, fills
 * the list and selects the first entry. Picking an entry, or editing the input, passes the
 * selector to inspectElements. Apply passes the input to deleteElements; apply-all does the same
 * and, in the pro build with a valid license, also stores the selector as a block rule for the
 * page's host. Two containers switch between edit mode and list mode, and setSelector always
 * returns the panel to edit mode.
 */
package app.browser;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;
import com.ralrelor.entity.DomBlock;

import app.res2.IconRes;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.util.DisplayUtils;
import app.util.StringUtils;
import app.util.ViewRemover;

public class SelectorPanel extends RelativeLayout {

    private EditText selectorInput;
    private JListView listView;
    private TextView labelView;
    private CommonWebView webView;

    public SelectorPanel(CommonWebView webView) {
        super(webView.getContext());
        if (isInEditMode()) return;

        this.webView = webView;

        View selectorPanel = LayoutInflater.from(getContext()).inflate(LayoutIds.selectorPanelLayout, null);
        addView(selectorPanel);

        selectorInput = selectorPanel.findViewById(ViewIds.selectorInput);

        listView = selectorPanel.findViewById(ViewIds.listView);

        // Looked up on the panel rather than the inflated view; both searches reach the same
        // descendants.
        labelView = findViewById(ViewIds.labelView);

        setElevation(DisplayUtils.dpToPx(getContext(), 10.0f));
        setBackgroundResource(IconRes.panelBackground);
        setClickable(true);

        listView.setOnListClickListener(new JListView.ListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // Every item's flag is cleared before the clicked one is set, so exactly one item
                // carries selected=true.
                for (JListView.ListItem listItem : listView.getAdapter().getItems()) {
                    listItem.data.put("selected", false);
                }
                data.put("selected", true);
                listView.getAdapter().notifyDataSetChanged();

                selectItem(listView.getAdapter().getItems().get(position));
            }
        });

        selectorInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same trim and newline stripping is used in applySelector and
                // addDomBlockRule, so what is highlighted matches what gets deleted or saved; an
                // empty result is still passed on here.
                String selector = selectorInput.getText().toString().trim().replace("\n", "");

                webView.inspectElements(selector);
            }
        });

        selectorPanel.findViewById(ViewIds.closeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 让布局消失
                webView.inspectElements("");
                ViewRemover.postRemoveView((ViewGroup) getParent(), SelectorPanel.this, null);
            }
        });

        selectorPanel.findViewById(ViewIds.openListButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(ViewIds.listContainer).setVisibility(View.VISIBLE);
                findViewById(ViewIds.editContainer).setVisibility(View.GONE);
            }
        });

        selectorPanel.findViewById(ViewIds.closeListButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(ViewIds.listContainer).setVisibility(View.GONE);
                findViewById(ViewIds.editContainer).setVisibility(View.VISIBLE);
            }
        });

        selectorPanel.findViewById(ViewIds.applyButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelector();
            }
        });

        selectorPanel.findViewById(ViewIds.applyAllButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelector();

                // The elements are already deleted before the pro check. A non-pro build only
                // shows a toast, and a failed license check skips saving the rule.
                VfatApplication.getInstance(getContext()).runIfPro(() -> addDomBlockRule(webView));
            }

            private void addDomBlockRule(CommonWebView webView) {
                String selector = selectorInput.getText().toString().trim().replace("\n", "");
                // Reads the input again and returns when it is empty, so no rule is stored without
                // a selector.
                if (StringUtils.isEmpty(selector)) return;

                String host = Uri.parse(webView.getUrl()).getHost();

                DomBlock.addDomBlock(host, selector);
            }
        });
    }

    /**
     * Refuses an empty selector with a toast; otherwise the matching elements are removed from the
     * current page.
     */
    private void applySelector() {
        String selector = selectorInput.getText().toString().trim().replace("\n", "");
        if (StringUtils.isEmpty(selector)) {
            Toast.makeText(getContext(), "selector is null", Toast.LENGTH_SHORT).show();
            return;
        }

        webView.deleteElements(selector);
    }

    private void selectItem(JListView.ListItem item) {
        // The "selector" and "label" values come from the JSON built in setSelector.
        selectorInput.setText(item.data.getString("selector"));

        labelView.setText(item.data.getString("label"));

        webView.inspectElements(item.data.getString("selector"));
    }

    /**
     * 按层级拆分选择器并填充列表。
     */
    public void setSelector(String selector) {
        Log.d("aa", "选择器: " + selector);

        listView.getAdapter().clear(false);

        // 逐级添加条目 tt6ll:nth-child(18)>.cbuRU>div>div:nth-child(4)>a>.tt0wb:nth-child(1)>.kAAEy>.cbuRU>span:nth-child(1)>.ypQEa
        String[] selectors = selector.split(">");
        // Trace for "body>div>#main>li:nth-child(2)>a". k=0 walks outward from "a" and stops at
        // the id segment, giving "#main>li>a". k=1 gives "#main>li:nth-child(2)" and k=2 gives
        // "#main". k=3 gives "body>div", and k=4, which is just "body", is skipped.
        for (int k = 0; k < selectors.length; k++) {
            JSONObject jsonObject = new JSONObject();
            // Only the innermost candidate starts selected, and selectItem below picks the same
            // item.
            jsonObject.put("selected", k == 0);

            StringBuilder sb = new StringBuilder();
            for (int i = selectors.length - 1 - k; i >= 0; i--) {
                String item = selectors[i];

                // The starting segment keeps its pseudo-classes and becomes the label.
                if (i == selectors.length - 1 - k) {
                    jsonObject.put("label", selectors[i]);

                    sb.insert(0, item);
                } else {
                    // Ancestor segments drop everything from the first ':', so only the innermost
                    // level keeps its nth-child.
                    String selectItem = selectors[i].split(":")[0];
                    sb.insert(0, selectItem + ">");
                }

                // 遇到 id 选择器就不再向上拼接
                if (selectors[i].startsWith("#")) {
                    // The break comes after the id segment is prepended, so the id stays at the
                    // head of the selector.
                    break;
                }
            }
            if (sb.toString().equals("body")) {// 最后一个 就不要显示
                continue;
            }
            jsonObject.put("selector", sb.toString());
            listView.addItem(jsonObject, LayoutIds.selectorItemLayout, false);
        }

        // Items are added without refreshing and then redrawn once here.
        listView.getAdapter().notifyDataSetChanged();

        // 当前选项
        if (!listView.getAdapter().getItems().isEmpty()) {
            // Selects the innermost element's selector, which fills the input and highlights it.
            selectItem(listView.getAdapter().getItems().get(0));
        }

        // Resets to edit mode even if the list was open when a new selector arrived.
        findViewById(ViewIds.listContainer).setVisibility(View.GONE);
        findViewById(ViewIds.editContainer).setVisibility(View.VISIBLE);
    }
}
