/*
 * Renders one study note as HTML in a StudyTreeView, using the current Bible's text path,
 * stylesheets, font and the user's appearance colours. The note comes from the "file" argument
 * through StudyNoteUtils.loadNote. If the Library reports that the file's related material is not
 * available and the check is not bypassed, a purchase link is shown instead. NoteClient handles
 * taps: links that match the "#v" digit pattern open MainActivity at the parsed position, and
 * every other link opens RelatedMaterialActivity on that file.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.StudyNoteUtils;
import com.jalrafen.audiobible.view.StudyTreeView;

import java.io.File;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.dortefen.lcmbible.R;

public class RelatedMaterialNoteFragment extends RelatedMaterialFragment {

    //<editor-fold desc="Fields">
    public StudyTreeView studyTreeView;
    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        studyTreeView = new StudyTreeView(requireContext());

        final Bundle arguments = getArguments();
        // With no arguments the view is returned with no client, styling or content.
        if (arguments == null)
            return studyTreeView;

        final Bible bible = Managers.get(Library.class).currentBible;

        studyTreeView.setStudyTreeClient(new NoteClient());

        studyTreeView.setControlsHidden(true);
        studyTreeView.setHTMLPath(bible.textPath);
        // Passes a read-only view of the Bible's stylesheet list, or null when it has none.
        studyTreeView.setStyleSheets(bible.cssPaths != null ? Collections.unmodifiableList(bible.cssPaths) : null);

        // Defaults to false, so the purchase check applies unless the caller sets this flag.
        final boolean bypassPurchaseCheck = arguments.getBoolean("byPassPurchaseCheck", false);

        final AppearanceStyle style = UserSettings.getObject("appearance", AppearanceStyle.class);
        // Forced dark mode needs both the dark appearance and a Bible that prefers its CSS
        // colours.
        if (style == AppearanceStyle.DARK && bible.preferCssColors) {
            studyTreeView.darkMode = true;
            studyTreeView.webView.runScript("forceDarkMode()");
        }

        if (studyTreeView != null) {
            final String fontFamily = UserSettings.getString("font");
            final int fontPctgSize = UserSettings.getInt("fontSize");
            studyTreeView.webView.setFontFamilyAndSize(fontPctgSize, fontFamily);

            final AppearanceStyle appearance = UserSettings.getObject("appearance", AppearanceStyle.class);
            // requireNonNull throws a NullPointerException if no appearance setting is stored.
            switch (Objects.requireNonNull(appearance)) {
                case DARK -> {
                    studyTreeView.setTextColor(getResources().getColor(R.color.white_color, null));
                    studyTreeView.setBackgroundColor(getResources().getColor(R.color.bible_dark_mode_background, null));
                }
                case LIGHT -> {
                    studyTreeView.setTextColor(getResources().getColor(R.color.black_color, null));
                    // Light mode uses the cream resource colour when the app setting is on,
                    // otherwise plain white.
                    studyTreeView.setBackgroundColor(AppSettings.Companion.getBoolean("useChineseBackgroundColors") ?
                            getResources().getColor(R.color.cn_cream_color, null) : Color.WHITE);
                }
                // Any other style takes both colours straight from the user's settings.
                default -> {
                    studyTreeView.setTextColor(UserSettings.getInt("textColor"));
                    studyTreeView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                }
            }
        }

        final String filePath = arguments.getString("file");
        // Without a file the view keeps its styling but shows no note.
        if (filePath== null)
            return studyTreeView;
        final Uri noteUri = Uri.fromFile(new File(filePath));

        String contents = null;
        if (!bypassPurchaseCheck && !Library.getInstance().hasRelatedMaterial(noteUri.toString())) {
            contents = "<br><xref_item><center>** <a href='inappbuystudy://" + Library.getInstance().currentBible.productId + "'>" + requireActivity().getString(R.string.purchase_required_to_view_study_notes_string) + "</a> **</center></xref_item>";
        } else {
            contents = StudyNoteUtils.loadNote(arguments.getString("file"));
        }

        studyTreeView.showPosition(null, contents, null, null, false);

        return studyTreeView;
    }
    //</editor-fold>

    public class NoteClient extends StudyTreeView.StudyTreeViewClient {
        /**
         * Always returns true after starting an activity for the tapped link.
         */
        @Override
        public boolean onLinkClicked(@NotNull final String href) {
            // The pattern needs "#v" followed by eight digits split 2-3-3, e.g. "n.html#v43003016"
            // gives "43", "003" and "016". parsePosition returns null otherwise, which sends the
            // link down the file branch.
            final BiblePosition position = StudyNoteUtils.parsePosition(Pattern.compile(".+?#v([0-9]{2})([0-9]{3})([0-9]{3})"), href);
            if (position != null) {
                final Intent intent = new Intent(requireContext(), MainActivity.class);
                intent.setAction("newPosition");
                intent.putExtra("positionStart", position);
                startActivity(intent);
            } else {
                final String filePath = href.replace("file://", "");

                final Intent intent = new Intent(requireContext(), RelatedMaterialActivity.class);
                // The new screen is titled with the current Bible's name, not the note's.
                intent.putExtra("title", Library.getInstance().currentBible.name);
                intent.putExtra("file", filePath);

                startActivity(intent);
            }

            return true;
        }
    }
}
