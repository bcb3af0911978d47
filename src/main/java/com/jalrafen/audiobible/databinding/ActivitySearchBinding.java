/*
 * Inflates the search layout and confirms that its input field, no-results message, no-results
 * container and title, results RecyclerView, scope TabLayout and toolbar all exist. Six views are
 * kept, root included; the no-results title and the toolbar are required but left out of the
 * binding, so callers reach them only through the root.
 */
package com.jalrafen.audiobible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import org.dortefen.lcmbible.R;

import unnamed.ViewBindingErrors;

public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView noResultsMessage;

  @NonNull
  public final LinearLayout noResultsContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TabLayout scopeTabStrip;

  public ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull EditText searchInput,
      @NonNull TextView noResultsMessage, @NonNull LinearLayout noResultsContainer,
      @NonNull RecyclerView recyclerView, @NonNull TabLayout scopeTabStrip) {
    this.rootLayout = rootView;
    this.searchInput = searchInput;
    this.noResultsMessage = noResultsMessage;
    this.noResultsContainer = noResultsContainer;
    this.recyclerView = recyclerView;
    this.scopeTabStrip = scopeTabStrip;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  /**
   * Inflates with no parent and returns null when any of the seven lookups fails; the layout's
   * root must be a LinearLayout for the closing cast.
   */
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_search, null, false);
    int id;
    // A break with id set skips the constructor call; the value left in id is the first missing
    // one in lookup order.
    missingId: {
      EditText searchInput = ViewBindings.findChildViewById(root, R.id.search_input_edit_text);
      if (searchInput == null) {
        id = R.id.search_input_edit_text;
        break missingId;
      }

      TextView noResultsMessage = ViewBindings.findChildViewById(root, R.id.search_no_results_message_text_view);
      if (noResultsMessage == null) {
        id = R.id.search_no_results_message_text_view;
        break missingId;
      }

      LinearLayout noResultsContainer = ViewBindings.findChildViewById(root, R.id.search_no_results_text_container);
      if (noResultsContainer == null) {
        id = R.id.search_no_results_text_container;
        break missingId;
      }

      // For example, with both this title and the recycler view missing, the title is named in the
      // error because it comes first.
      if ((TextView) ViewBindings.findChildViewById(root, R.id.search_no_results_title_text_view) == null) {
        id = R.id.search_no_results_title_text_view;
        break missingId;
      }

      RecyclerView recyclerView = ViewBindings.findChildViewById(root, R.id.search_recycler_view);
      if (recyclerView == null) {
        id = R.id.search_recycler_view;
        break missingId;
      }

      TabLayout scopeTabStrip = ViewBindings.findChildViewById(root, R.id.search_scope_tab_strip);
      if (scopeTabStrip == null) {
        id = R.id.search_scope_tab_strip;
        break missingId;
      }

      // Looked up after every stored view, so a missing toolbar is reported only when all of those
      // are present.
      Toolbar toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }

      return new ActivitySearchBinding((LinearLayout) root, searchInput, noResultsMessage,
          noResultsContainer, recyclerView, scopeTabStrip);
    }
    // Builds the message from the resource name of the missing id and returns null after handing
    // it to ViewBindingErrors.
    String missingId = root.getResources().getResourceName(id);
    ViewBindingErrors.reportError("Missing required view with ID: ".concat(missingId));
    return null;
  }
}
