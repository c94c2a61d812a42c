/*
 * Shows a swipeable, zoomable gallery of the URLs passed in the imageUrls extra, starting at
 * startIndex. One pager page is added per URL, and each page's fragment loads imageUrls[position]
 * into a PhotoView through Glide. A page-change listener keeps the 1-based position label in step
 * with the pager. startViewer packs both extras and starts the screen.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.juicer.view.JViewPager;

import uk.co.senab.photoview.PhotoView;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.signin.ProxyActivity;

/**
 图片查看器Activity
 */
public final class ImageViewerActivity extends ProxyActivity {

    private JViewPager pager;
    private TextView indexView;
    private TextView totalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_viewer);
        pager = getView(ViewIds.pager, JViewPager.class);
        // This extra must be present, because a null array fails at the length call below.
        final String[] imageUrls = getIntent().getStringArrayExtra("imageUrls");
        int startIndex = getIntent().getIntExtra("startIndex", 0);
        indexView = getView(ViewIds.indexView, TextView.class);
        totalView = getView(ViewIds.totalView, TextView.class);
        // Labels are 1-based, so startIndex 0 shows "1" out of N.
        indexView.setText((startIndex + 1) + "");
        totalView.setText(imageUrls.length + "");
        for (String imageUrl : imageUrls) {
            pager.addPage(new JViewPager.PageSource() {
                @Override
                public Fragment getFragment(int position) {
                    // Indexes the shared array by position instead of using the loop variable, so
                    // page k always shows imageUrls[k].
                    return ImageViewerActivity.ImageFragment.newInstance(imageUrls[position]);
                }

                @Override
                public String getTitle(int position) {
                    return null;
                }
            }, false);
            pager.getAdapter().notifyDataSetChanged();
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indexView.setText((position + 1) + "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Jumps without animation, and only after all pages exist, so the pager can reach
        // startIndex.
        pager.setCurrentItem(startIndex, false);
    }

    public static class ImageFragment extends Fragment {
        /**
         * Passes the URL through the arguments bundle so the fragment still has it when the system
         * recreates it.
         */
        public static Fragment newInstance(String imageUrl) {
            Fragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putString("imageUrl", imageUrl);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            String imageUrl = getArguments().getString("imageUrl");
            // Inflated with no parent, so layout params are not taken from container.
            View view = LayoutInflater.from(getContext()).inflate(LayoutIds.activity_image_viewer_item, null);
            PhotoView imageView = view.findViewById(ViewIds.imageView);
            // Bound to this fragment's lifecycle, so the request stops with the fragment instead of
            // outliving the viewer.
            Glide.with(this).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade(200)).into(imageView);
            return view;
        }
    }

    public static void startViewer(Context context, String[] imageUrls, int startPosition) {
        Intent intent = ActivityProxy.createIntent(context, ImageViewerActivity.class);
        intent.putExtra("imageUrls", imageUrls);
        intent.putExtra("startIndex", startPosition);
        context.startActivity(intent);
    }
}
