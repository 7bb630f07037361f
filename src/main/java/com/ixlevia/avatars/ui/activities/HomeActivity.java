/*
 * Inflates the home layout, creates the home presenter and starts it; the presenter then calls
 * back through HomeView. showItems rebuilds the feed as plain views and records each theme row by
 * pack id, so updateTheme can rebind a single row as its state changes. Theme row buttons and
 * package preview buttons forward to HomeContract calls; reloadThemes runs the presenter's
 * start-up again.
 */
package com.ixlevia.avatars.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.data.homedata.HomeBanner;
import com.ixlevia.avatars.data.homedata.PackagePreview;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.mvp.home.HomeContract;
import com.ixlevia.avatars.mvp.home.HomeView;
import com.ixlevia.avatars.presenter.PresenterFactory;
import com.ixlevia.avatars.ui.adapter.HomeItemViewModel;
import com.ixlevia.avatars.ui.components.WhatsNewDialog;

import java.util.List;

/**
 * The launcher: the home feed the presenter builds.
 */
public class HomeActivity extends PresenterActivity<HomeContract> implements HomeView, ThemeRow.Actions {

    private LinearLayout items;
    /**
     * Pack id to the row showing that theme; filled only by showItems and cleared with the list.
     */
    private final SparseArray<View> themeRows = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        items = findViewById(R.id.items);
        // Created after the layout is set, so calls that reach the views during onCreate or
        // onStartup find them.
        presenter = PresenterFactory.createHomePresenter(this, this);
        presenter.onCreate(getIntent(), savedInstanceState);
        presenter.onStartup();
    }

    @Override
    public void showItems(List<HomeItemViewModel> models) {
        // Both the views and the row map are cleared, so a reload neither duplicates items nor
        // rebinds rows no longer shown.
        items.removeAllViews();
        themeRows.clear();
        for (HomeItemViewModel model : models) {
            switch (model.getViewType()) {
                // Each view type builds one child: 1 a title text, 2 a theme row, 3 and 4 fixed
                // placeholder texts, 5 a strip of preview buttons; other types add nothing.
                case 1:
                    items.addView(text(model.getPreview().getTitle()));
                    break;
                case 2:
                    View row = ThemeRow.create(this, items, model.getTheme(), this);
                    themeRows.put(model.getTheme().getPack().getId(), row);
                    items.addView(row);
                    break;
                case 3:
                    items.addView(text(getString(R.string.subscription_placeholder)));
                    break;
                case 4:
                    items.addView(text(getString(R.string.ad_placeholder)));
                    break;
                case 5:
                    LinearLayout previews = new LinearLayout(this);
                    for (final PackagePreview preview : model.getData().getPreviews()) {
                        Button button = new Button(this);
                        button.setText(preview.getTitle());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each button captures its own preview and passes it to
                                // onThemeEvent when tapped.
                                presenter.onThemeEvent(preview);
                            }
                        });
                        previews.addView(button);
                    }
                    items.addView(previews);
                    break;
            }
        }
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        // Padding is given in raw pixels, not dp.
        view.setPadding(16, 16, 16, 16);
        return view;
    }

    @Override
    public void updateTheme(ThemeWrapper theme) {
        // A theme without a row in the current feed is ignored.
        View row = themeRows.get(theme.getPack().getId());
        if (row != null) {
            ThemeRow.bind(row, theme, this);
        }
    }

    @Override
    public void setCarouselState(boolean canShowCarousel) {
        // this screen has no carousel
    }

    @Override
    public void reloadThemes() {
        // Runs start-up again, as onCreate does.
        presenter.onStartup();
    }

    @Override
    public void onAppUpdated() {
        WhatsNewDialog.newInstance(null).show(getFragmentManager(), "whats_new");
    }

    @Override
    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public boolean isViewDetached() {
        // True from the moment finishing begins, before onDestroy has run.
        return isFinishing() || isDestroyed();
    }

    @Override
    public void setBanner(HomeBanner banner) {
        TextView view = findViewById(R.id.banner);
        view.setText(banner.getTitle());
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void showThemeDetails(ThemeWrapper theme) {
        // ThemesActivity then lists only the theme whose pack id the extra carries.
        startActivity(new Intent(this, ThemesActivity.class).putExtra(ThemesActivity.EXTRA_THEME_ID, theme.getPack().getId()));
    }

    @Override
    public void download(ThemeWrapper theme) {
        // The three ThemeRow actions map onto the home presenter's own calls.
        presenter.onThemeDownloadClicked(theme);
    }

    @Override
    public void remove(ThemeWrapper theme) {
        presenter.onThemeRemoveClicked(theme);
    }

    @Override
    public void buy(ThemeWrapper theme) {
        presenter.onThemeClicked(this, theme);
    }
}
