/*
 * Lets the user choose which categories are shown by listing every category held by
 * ServerConnector in a sorted list whose rows toggle their selected state. onCreate copies the
 * map's values into a local list, sorts it and binds it through CategoryAdapter. A tap flips the
 * row and writes the flag straight to the map entry whose uid bindHolder stored as the row's tag.
 * The select-all and select-none buttons set the flag on every list entry and rebind, and
 * onBackClick copies each list entry's flag to the map entry with the same uid before finishing
 * with RESULT_OK.
 */
package net.melronex.palermo.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.melronex.appcore.api.ApiClient;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.palermo.R;
import net.melronex.palermo.server.ServerConnector;
import net.melronex.palermo.model.Category;

public class CategoriesActivity extends BaseActivity {

    /**
     * Sorted working list built in onCreate; the adapter uses category row positions directly as
     * indexes into it, so reordering it needs a notify call on the adapter.
     */
    private ArrayList<Category> categories;
    private CustomRecyclerView categoryList;
    private CategoryAdapter adapter;

    /**
     * Writes every list entry's shown flag back to the map by uid, then finishes with RESULT_OK;
     * each uid in the list is expected to still be a key in the map, as it was when the list was
     * built.
     */
    public void onBackClick(View v) {
        for (Category category : categories) {
            Category realCategory = ServerConnector.getInstance().categories.get(category.uid);
            realCategory.shown = category.shown;
        }
        setResult(Activity.RESULT_OK);
        finish();
        // Keeps the previous screen still while this one slides out; it is called right after
        // finish() so the animation applies to this exit.
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories);

        categories = new ArrayList<Category>();
        categories.addAll(ServerConnector.getInstance().categories.values());
        // Sorting uses Category's own comparison, so row order follows that rather than the map's
        // iteration order.
        Collections.sort(categories);

        categoryList = (CustomRecyclerView) findViewById(R.id.categories_list);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        categoryList.setLayoutManager(llm);
        adapter = new CategoryAdapter();
        categoryList.setAdapter(adapter);

        // Toggles the tapped row and stores its new state on the map entry found through the uid
        // tag that bindHolder sets on each category row.
        categoryList.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                v.setSelected(!v.isSelected());
                String categoryUid = (String) v.getTag();
                ServerConnector.getInstance().categories.get(categoryUid).shown = v.isSelected();
            }
        });
    }

    public void onSelectAllClick(View v) {
        for (Category category : categories) {
            category.shown = true;
        }
        // Rebinding runs bindHolder for the visible rows, whose setSelected call then picks up the
        // new flag.
        adapter.notifyDataSetChanged();
    }

    public void onSelectNoneClick(View v) {
        for (Category category : categories) {
            category.shown = false;
        }
        // Same rebinding as select-all, so every row shows as unselected.
        adapter.notifyDataSetChanged();
    }

    /**
     * Serves category rows as view type 0 and leaves every other view type to CustomAdapter's own
     * holders, counting those rows on top of the categories.
     */
    public class CategoryAdapter extends CustomRecyclerView.CustomAdapter {

        private LayoutInflater inflater;

        public CategoryAdapter() {
            super();

            inflater = LayoutInflater.from(CategoriesActivity.this);
        }

        @Override
        public int getItemCount() {
            // Category rows plus whatever rows the base adapter counts; with 5 categories and 1
            // base row this returns 6.
            return categories.size() + super.getItemCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CustomRecyclerView.CustomViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        /**
         * Fills a category row: the tag holds the uid used by the click listener and by the late
         * image callback, the selection mirrors shown, and the image comes from the no_image
         * drawable, the cache or an async download.
         */
        public void bindHolder(final CustomRecyclerView.CustomViewHolder holder, int position) {
            // View type 0 is a category row; other types are handled by the base adapter
            if (getItemViewType(position) == 0) {
                // The position is used as the list index unchanged, so category rows take the
                // positions from 0 upward.
                final Category category = categories.get(position);
                holder.itemView.setTag(category.uid);
                holder.itemView.setSelected(category.shown);
                TextView title = (TextView) holder.itemView.findViewById(R.id.categories_list_title);
                title.setText(category.name);

                // A missing or empty URL gets the fixed placeholder, and no download is started.
                if (category.imageUrl == null || category.imageUrl.isEmpty()) {
                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).
                            setImageResource(R.drawable.no_image);
                    return;
                }

                // The cache check and the file path both take lastModified with the URL; the
                // bitmap is scaled to 60 dp in pixels, for example 60 × 2.0 density = 120 px.
                if (ApiClient.getInstance().isCached(CategoriesActivity.this,
                        category.imageUrl, category.lastModified)) {
                    Bitmap categoryImage = ServerConnector.getInstance().loadScaledBitmapFile(
                            CategoriesActivity.this,
                            ApiClient.getInstance().getFilePath(CategoriesActivity.this,
                                    category.imageUrl, category.lastModified),
                            (int) (60 * getResources().getDisplayMetrics().density));
                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).
                            setImageBitmap(categoryImage);
                } else {
                    // The row shows no picture until its own one arrives
                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).
                            setImageDrawable(null);
                    // A download starts on each bind of an uncached row; on an error the callback
                    // returns early and the row stays blank.
                    ApiClient.getInstance().downloadFileAsync(CategoriesActivity.this,
                            category.imageUrl, category.lastModified, new ApiClient.LoadCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(String errorMessage, String file) {
                            if (errorMessage != null)
                                return;
                            // The bitmap is decoded and set on the UI thread because it updates
                            // the row's ImageView, unless the row was recycled for another
                            // category meanwhile.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The tag comparison drops the result when the holder now
                                    // shows another category; the file argument is not used, and
                                    // the path is rebuilt from the URL and lastModified as in the
                                    // cached branch.
                                    if (!category.uid.equals(holder.itemView.getTag()))
                                        return;
                                    Bitmap categoryImage = ServerConnector.getInstance().loadScaledBitmapFile(
                                            CategoriesActivity.this,
                                            ApiClient.getInstance().getFilePath(
                                                    CategoriesActivity.this, category.imageUrl,
                                                    category.lastModified),
                                            (int) (60 * getResources().getDisplayMetrics().density));
                                    ((ImageView) holder.itemView.findViewById(R.id.categories_list_image)).
                                            setImageBitmap(categoryImage);
                                }
                            });
                        }
                    });
                }
            }
        }

        /**
         * Asks the base adapter for a holder first on every call, then replaces it with an
         * inflated category row for type 0; inflating with attachToRoot false leaves adding the
         * view to RecyclerView.
         */
        public CustomRecyclerView.CustomViewHolder createItemHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.CustomViewHolder holder =
                    (CustomRecyclerView.CustomViewHolder) super.onCreateViewHolder(parent, viewType);
            if (viewType == 0) {
                holder = new CustomRecyclerView.CustomViewHolder(
                        (ViewGroup) inflater.inflate(
                                R.layout.view_categories_list_item, parent, false));
            }
            return holder;
        }
    }
}
