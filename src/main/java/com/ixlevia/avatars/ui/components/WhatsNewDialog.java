/*
 * A dialog fragment that shows a banner scaled to the screen, a version label, a title and a list
 * of what's-new entries, and reports its dismissal to a DismissListener. onCreate records the
 * screen size that onCreateView later uses to size the banner. onCreate also resolves the
 * listener: the one given to newInstance is kept, and when none was given the host activity is
 * used. On tablets the dialog keeps the default theme and, after the first measured layout pass,
 * sets its own height to the sum of its children's heights.
 */
package com.ixlevia.avatars.ui.components;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.WhatsNewData;
import com.ixlevia.avatars.ui.adapter.WhatsNewAdapter;
import com.ixlevia.avatars.utils.Analytics;
import com.ixlevia.avatars.utils.BitmapCache;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewDialog extends DialogFragment implements View.OnClickListener {

  public interface DismissListener {
    void onDismissed();
  }

  /**
   * Set only by newInstance, so a fragment rebuilt through the no-argument constructor starts with
   * null here, and onCreate falls back to the activity.
   */
  private DismissListener listener;
  /**
   * Width and height in pixels, taken in onCreate and read by onCreateView to size the banner.
   */
  private int[] screenSize;

  public WhatsNewDialog() {
  }

  public static WhatsNewDialog newInstance(DismissListener listener) {
    WhatsNewDialog dialog = new WhatsNewDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void onClick(View view) {
    // Only the OK button is handled, and an IllegalStateException thrown by dismiss() is logged
    // instead of ending the click with a crash.
    switch (view.getId()) {
      case R.id.btn_ok:
        try {
          dismiss();
        }
        catch (IllegalStateException ex) {
          Analytics.logException(getClass().getSimpleName(), ex);
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    screenSize = new int[]{
        getResources().getDisplayMetrics().widthPixels,
        getResources().getDisplayMetrics().heightPixels};

    // Phones get the custom dialog theme, while tablets pass 0, which keeps the default theme for
    // the no-title style.
    setStyle(STYLE_NO_TITLE, !AvatarsApplication.isTablet()
                    ? R.style.WhatsNewDialogTheme
                    : 0
    );

    // A listener passed to newInstance wins; otherwise the host activity is used when it
    // implements DismissListener.
    if (listener == null && getActivity() instanceof DismissListener) {
      listener = (DismissListener) getActivity();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.dialog_whats_new, null);

    final ImageView view = root.findViewById(R.id.screen_image);

    final int bannerWidth = BitmapCache.loadBitmap(getResources(), R.drawable.about_banner).getWidth();
    final int bannerHeight = BitmapCache.loadBitmap(getResources(), R.drawable.about_banner).getHeight();

    view.setImageResource(R.drawable.about_banner);

    // The banner fills the screen width, and its height follows the bitmap's aspect ratio but is
    // capped at a fifth of the screen height. For example, a 1000x500 banner on a 1080x1920 screen
    // fits at 540, which is capped to 384.
    final float aspectRatio = (float) bannerWidth / bannerHeight;
    final float fittedHeight = screenSize[0] / aspectRatio;

    final int maxHeight = screenSize[1] / 5;
    final int finalHeight = (int) (fittedHeight > maxHeight ? maxHeight : fittedHeight);

    view.setLayoutParams(new RelativeLayout.LayoutParams(screenSize[0], finalHeight));

    // Set version text
    TextView versionText = root.findViewById(R.id.tv_version);
    versionText.setText("v.1.33");

    // Set title text
    TextView titleText = root.findViewById(R.id.tv_title);
    titleText.setText(getResources().getString(R.string.whats_new_title));

    // OK button
    root.findViewById(R.id.btn_ok).setOnClickListener(this);

    List<WhatsNewData> data = new ArrayList<>();
    data.add(WhatsNewData.createText("1.34"));
    data.add(WhatsNewData.create(R.string.whats_new_hats,
                                 R.drawable.category_hats,
                                 "file:///android_asset/" + PackageRepository.getBackgroundPath(141),
                                 141));

    final RecyclerView recyclerView = root.findViewById(R.id.gallery_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(new WhatsNewAdapter(getContext(), data));

    // On tablets the list wraps its content, and the root height is fixed once real child heights
    // are known.
    if (AvatarsApplication.isTablet()) {
      recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

      root.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // Layout callbacks can fire before the root is measured, so a width of 0 means
                  // waiting for the next pass. Once the root is measured, the listener removes
                  // itself through the API 16 method or its older name, so the height is set only
                  // once.
                  if (root.getWidth() != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                      root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                      root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    int i = 0, currentHeight = 0;

                    while (i < root.getChildCount()) {
                      View v = root.getChildAt(i);
                      // The container_float child adds the gallery's height plus its own top and
                      // bottom padding instead of its own height; every other child adds its
                      // measured height.
                      if (v.getId() == R.id.container_float) {
                        currentHeight += root.findViewById(R.id.gallery_view).getHeight()
                            + v.getPaddingTop() + v.getPaddingBottom();
                      } else {
                        currentHeight += v.getHeight();
                      }
                      i++;
                    }

                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    params.height = currentHeight;
                    root.setLayoutParams(params);
                  }
                }
              }
      );
    }

    return root;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Runs for every dismissal of the dialog, not only for the OK button.
    if (listener != null) {
      listener.onDismissed();
    }
  }
}
