/*
 * Inflates and binds one theme row for the home and themes screens. create sets the fixed parts,
 * icon and name, and bind sets the state text and the action button; the screens call bind again
 * as a theme's state changes. The pack's install and lock state decides the button's label and
 * what a click does, and the Actions receiver handles the click.
 */
package com.ixlevia.avatars.ui.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;

/**
 * A theme as the home and themes screens list it: icon, name, state with progress, and the one
 * action the state allows (download, remove or buy).
 */
final class ThemeRow {

    interface Actions {
        void download(ThemeWrapper theme);

        void remove(ThemeWrapper theme);

        void buy(ThemeWrapper theme);
    }

    static View create(Activity activity, ViewGroup parent, ThemeWrapper theme, Actions actions) {
        // Not attached here; the caller adds the row to its list.
        View row = activity.getLayoutInflater().inflate(R.layout.row_theme, parent, false);
        ((ImageView) row.findViewById(R.id.theme_icon)).setImageResource(ThemesStore.getCategoryDrawable(theme.getPack().getId()));
        ((TextView) row.findViewById(R.id.theme_name)).setText(pack(theme).getSku());
        bind(row, theme, actions);
        return row;
    }

    /**
     * The PackageInfo comes from PackageRepository by the theme's sort order.
     */
    static PackageInfo pack(ThemeWrapper theme) {
        return PackageRepository.getInstance().getPackage(theme.getPack().getSortOrder());
    }

    static void bind(View row, final ThemeWrapper theme, final Actions actions) {
        final PackageInfo pack = pack(theme);
        TextView state = row.findViewById(R.id.theme_state);
        Button action = row.findViewById(R.id.theme_action);
        // States 1 and 2 show their string with the progress; any other state shows installed,
        // locked or not installed, with installed checked first.
        if (theme.getState() == 1) {
            state.setText(row.getContext().getString(R.string.state_downloading, theme.getProgress()));
        } else if (theme.getState() == 2) {
            state.setText(row.getContext().getString(R.string.state_removing, theme.getProgress()));
        } else {
            state.setText(pack.isInstalled() ? R.string.state_installed
                    : pack.isLocked() ? R.string.state_locked : R.string.state_not_installed);
        }
        // The button works only in state 0, so no action starts while one is in progress.
        action.setEnabled(theme.getState() == 0);
        action.setText(pack.isInstalled() ? R.string.action_remove
                : pack.isLocked() ? R.string.action_buy : R.string.action_download);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decided at click time from the PackageInfo taken when bound, in the label's
                // order: installed removes, else locked buys, else it downloads.
                if (pack.isInstalled()) {
                    actions.remove(theme);
                } else if (pack.isLocked()) {
                    actions.buy(theme);
                } else {
                    actions.download(theme);
                }
            }
        });
    }
}
