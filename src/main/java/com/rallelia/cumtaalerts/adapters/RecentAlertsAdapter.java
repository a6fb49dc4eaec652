/*
 * Backs a RecyclerView of recent alerts or news rows with data read from the MainPageList
 * singleton, choosing the list by the TypeAdapter mode given to the constructor. getItemViewType
 * turns each item's ItemType into its ordinal, and onCreateViewHolder maps that number back to
 * pick the alert or news row layout and holder. onBindViewHolder fills the holder and attaches a
 * tap handler that opens ItemDetailActivity, plus a popup menu with open and share actions. A
 * parallel list of id strings, filled once at construction and shrunk by removeItem, lets callers
 * look up a row's id by position.
 */
package com.rallelia.cumtaalerts.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.ItemDetailActivity;
import com.rallelia.cumtaalerts.structures.AlertObjects;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.structures.NewsObjects;
import com.rallelia.cumtaalerts.utils.BasicUtils;
import com.rallelia.cumtaalerts.utils.SwipeHelper;

import java.util.ArrayList;

/**
 * Reads all counts and items from the MainPageList singleton at call time, so what it shows
 * follows that object's current state rather than a copy held here.
 */
public class RecentAlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared with the caller; bindOnClick clears its allowedSwipe flag whenever a row is tapped.
     */
    private SwipeHelper swipeController;
    /**
     * Each adapter keeps its own inflater. Row inflation below uses the parent's context instead.
     */
    private LayoutInflater inflater = null;
    /**
     * Used to build the popup menus and to start activities from their items, unlike the row tap,
     * which takes its context from the tapped view.
     */
    private Context context;

    public static int counter = 0;

    /**
     * Fixed for the adapter's life; every lookup by position branches on it to pick the alert list
     * or the news list.
     */
    public TypeAdapter typeAdapter;

    public enum TypeAdapter {
        FULL,
        NEWS
    }

    /**
     * Ids as decimal strings, in the same order as the chosen list when the adapter is built; only
     * the constructor and removeItem change it, so later changes to the singleton are not
     * reflected here.
     */
    private ArrayList<String> ids = new ArrayList<>();

    /**
     * The ids list is only right if the singleton's list is already loaded when this runs; a mode
     * other than FULL or NEWS leaves it empty.
     */
    public RecentAlertsAdapter(Context new_context, SwipeHelper swipeController, TypeAdapter typeAdapter) {
        this.context = new_context;
        this.swipeController = swipeController;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.typeAdapter = typeAdapter;

        if (this.typeAdapter == TypeAdapter.FULL) {
            // For example, three alerts with ids 5, 9 and 12 give the ids list "5", "9", "12".
            for(int i=0; i < MainPageList.getInstance().getViewAlertAmount(); i++) {
                ids.add(Integer.toString(MainPageList.getInstance().getViewItemAlertsByPos(i).getId()));
            }
        } else if (this.typeAdapter == TypeAdapter.NEWS) {
            for(int i=0; i < MainPageList.getInstance().getViewNewsAmount(); i++) {
                ids.add(Integer.toString(MainPageList.getInstance().getViewNewsItemByPos(i).getId()));
            }
        }
    }

    /**
     * The type comes from the item itself, so a list can hold both ALERT and NEWS rows whichever
     * mode is set.
     */
    @Override
    public int getItemViewType(int position) {
        MainPageList.PageItem pageItem = null;
        if (this.typeAdapter == TypeAdapter.FULL) {
            pageItem = MainPageList.getInstance().getViewItemAlertsByPos(position);
        } else if (this.typeAdapter == TypeAdapter.NEWS) {
            pageItem = MainPageList.getInstance().getViewNewsItemByPos(position);
        }

        return pageItem.getType().ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Relies on viewType being an ordinal produced by getItemViewType, so the values() lookup
        // maps it back to the same constant.
        switch (MainPageList.ItemType.values()[viewType]) {
            case ALERT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_alert_row, parent, false);
                return new AlertViewHolder(view);
            }
            case NEWS: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_news_row, parent, false);
                return new NewsViewHolder(view);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // No item at this position means the holder is left showing whatever it was bound to
        // before.
        MainPageList.PageItem pageItem = null;
        if (this.typeAdapter == TypeAdapter.FULL) {
            pageItem = MainPageList.getInstance().getViewItemAlertsByPos(position);
        } else if (this.typeAdapter == TypeAdapter.NEWS) {
            pageItem = MainPageList.getInstance().getViewNewsItemByPos(position);
        }
        if (pageItem == null) {
            return;
        }

        // Uses the type the holder was created for rather than the item's type, so the casts below
        // match the holder class.
        switch (MainPageList.ItemType.values()[holder.getItemViewType()]) {
            case ALERT:
                initilizeAlert((AlertViewHolder)holder, pageItem);
                break;
            case NEWS:
                initilizeNews((NewsViewHolder)holder, pageItem);
                break;
            default:
                break;
        }
    }

    /**
     * Called on every bind, including for recycled holders, so each setter and listener here
     * replaces what an earlier row left behind.
     */
    private void initilizeNews(final NewsViewHolder viewHolder, MainPageList.PageItem pageItem) {
        if (pageItem == null) {
            return;
        }

        viewHolder.areas_view.setText(pageItem.getTitle());
        viewHolder.datetime_view.setText(pageItem.getDatetimePrintable());

        // cumtaId and the tap handler are only updated when the item really is NEWS; otherwise the
        // holder keeps its previous id.
        if (pageItem.getType() == MainPageList.ItemType.NEWS) {
            viewHolder.cumtaId = pageItem.getId();
            bindOnClick(viewHolder, viewHolder.data_view, viewHolder.cumtaId, MainPageList.ItemType.NEWS, ItemDetailActivity.ItemSource.CUMTA_ID);
        }

        // The listener reads viewHolder.cumtaId when clicked rather than capturing it, so it
        // follows the holder's current binding.
        viewHolder.extra_info_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Anchored to the row's info icon, with a fresh menu built on each click.
                PopupMenu popup = new PopupMenu(context, viewHolder.extra_info_image, Gravity.CENTER_VERTICAL);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu_system_message, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.open_message:
                                Intent intent = new Intent(context, ItemDetailActivity.class);
                                // News uses the same "alert_id" extra key as alerts; the type
                                // extra tells the detail screen which kind it is.
                                intent.putExtra("alert_id", viewHolder.cumtaId);
                                intent.putExtra("item_type", MainPageList.ItemType.NEWS);
                                intent.putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
                                context.startActivity(intent);
                                break;
                            case R.id.share_message:
                                NewsObjects newsObjects = NewsObjects.getInstance();
                                // Sharing is skipped silently when the id has no entry in
                                // NewsObjects.
                                NewsObjects.NewsItem newsItem = newsObjects.getNewsById(viewHolder.cumtaId);
                                if (newsItem != null) {
                                    newsItem.shareNews(context);
                                }

                                break;
                        }
                        // Returns true for every item, marking the click as handled even for ids
                        // not matched above.
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * Same pattern as initilizeNews, with an extra text line and a larger menu that adds map
     * actions.
     */
    private void initilizeAlert(final AlertViewHolder viewHolder, MainPageList.PageItem pageItem) {
        if (pageItem == null) {
            return;
        }

        viewHolder.areas_view.setText(pageItem.getTitle());
        // The item's content goes into the towns field.
        viewHolder.cities_and_towns_view.setText(pageItem.getContent());
        viewHolder.datetime_view.setText(pageItem.getDatetimePrintable());

        // The id and tap handler are only refreshed for ALERT items.
        if (pageItem.getType() == MainPageList.ItemType.ALERT) {
            viewHolder.cumtaId = pageItem.getId();
            bindOnClick(viewHolder, viewHolder.data_view, viewHolder.cumtaId, MainPageList.ItemType.ALERT, ItemDetailActivity.ItemSource.CUMTA_ID);
        }

        viewHolder.extra_info_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, viewHolder.extra_info_image, Gravity.CENTER_VERTICAL);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.open_alert:
                                Intent intent = new Intent(context, ItemDetailActivity.class);
                                intent.putExtra("alert_id", viewHolder.cumtaId);
                                intent.putExtra("item_type", MainPageList.ItemType.ALERT);
                                intent.putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
                                context.startActivity(intent);
                                break;
                            case R.id.share_alert:
                                AlertObjects alert_objects = AlertObjects.getInstance();
                                // Looks the alert up by id each time so the share uses current
                                // data; nothing happens if it is not found.
                                AlertObjects.Alert alert = alert_objects.getAlertByCumtaId(viewHolder.cumtaId);
                                if (alert != null) {
                                    alert.shareAlert(context);
                                }

                                break;
                            // Shares the alert's map URL through BasicUtils instead of the alert
                            // text.
                            case R.id.share_map:
                                alert_objects = AlertObjects.getInstance();
                                alert = alert_objects.getAlertByCumtaId(viewHolder.cumtaId);
                                if (alert != null) {
                                    BasicUtils.shareMap(context, alert.getMapUrl());
                                }

                                break;
                            // Opens the same detail screen but with a custom action string, and
                            // FLAG_ACTIVITY_NEW_TASK added, unlike the open_alert case.
                            case R.id.open_map:
                                intent = new Intent(context, ItemDetailActivity.class);
                                intent.setAction("com.rallelia.cumtaalerts.action.OPEN_MAP");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("alert_id", viewHolder.cumtaId);
                                intent.putExtra("item_type", MainPageList.ItemType.ALERT);
                                intent.putExtra("item_source", ItemDetailActivity.ItemSource.CUMTA_ID);
                                context.startActivity(intent);
                                break;
                        }
                        return true;
                    }
                });

                popup.show();
            }
        });
    }

    /**
     * Attaches the row's tap and long-press handlers to data_view; the id, type and source are
     * captured at bind time, and each rebind replaces both listeners.
     */
    private void bindOnClick(final RecyclerView.ViewHolder viewHolder, RelativeLayout data_view, final int id, final MainPageList.ItemType item_type, final ItemDetailActivity.ItemSource item_source) {
        data_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving for the detail screen; nothing in this adapter sets it
                // back to true.
                swipeController.allowedSwipe = false;
                // Takes the context from the tapped view rather than the adapter's field.
                Context context = v.getContext();
                Intent intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("alert_id", id);
                intent.putExtra("item_type", item_type);
                intent.putExtra("item_source", item_source);
                context.startActivity(intent);
            }
        });
        // Long press flips the holder's selected flag, casting by item_type; returning true
        // consumes the press so no tap follows it.
        data_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item_type == MainPageList.ItemType.NEWS) {
                    ((NewsViewHolder)viewHolder).selected = !((NewsViewHolder)viewHolder).selected;
                } else if (item_type == MainPageList.ItemType.ALERT) {
                    ((AlertViewHolder) viewHolder).selected = !((AlertViewHolder) viewHolder).selected;
                }
                return true;
            }
        });
    }

    /**
     * Marks the item deleted in the singleton, drops its id and tells the RecyclerView to animate
     * the removal. The id is removed by the same position, so the ids list must still line up with
     * the singleton's order for later lookups to match.
     */
    public void removeItem(int position) {
        if (this.typeAdapter == TypeAdapter.FULL) {
            MainPageList.getInstance().getViewItemAlertsByPos(position).setDeleted(true);
        } else if (this.typeAdapter == TypeAdapter.NEWS) {
            MainPageList.getInstance().getViewNewsItemByPos(position).setDeleted(true);
        }
        ids.remove(position);
        super.notifyItemRemoved(position);
    }

    /**
     * Returns 0 when the position is past the end of ids; for example, with ids "17" and "42",
     * position 1 gives 42 and position 5 gives 0. Only the index error is caught.
     */
    public int getCumtaIdByPos(int position) {
        int cumtaId = 0;
        try {
            cumtaId = Integer.parseInt(ids.get(position));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return cumtaId;
    }

    /**
     * The count comes from the singleton, not from the ids list, so the two can differ if the
     * singleton changes after construction.
     */
    @Override
    public int getItemCount() {
        if (this.typeAdapter == TypeAdapter.FULL) {
            return MainPageList.getInstance().getViewAlertAmount();
        }
        if (this.typeAdapter == TypeAdapter.NEWS) {
            return MainPageList.getInstance().getViewNewsAmount();
        }

        // Any other mode falls back to the alert count.
        return MainPageList.getInstance().getViewAlertAmount();
    }

    /**
     * The id is the position itself, so it changes whenever rows above an item are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one alert row plus the id of the item last bound to it.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public LinearLayout linearLayout;
        public TextView datetime_view;
        public TextView areas_view;
        public TextView cities_and_towns_view;
        public ImageView extra_info_image;
        public RelativeLayout data_view;
        public RelativeLayout extra_info_button;
        /**
         * Toggled by long press; nothing in this adapter reads it.
         */
        public boolean selected;
        /**
         * Set during binding and read when popup menu items are clicked.
         */
        public int cumtaId;

        public AlertViewHolder(View v) {
            super(v);
            // The holder listens on the whole row view, while bindOnClick adds a second long-press
            // listener on data_view that flips the same flag.
            v.setOnLongClickListener(this);
            linearLayout = (LinearLayout) v.findViewById(R.id.card_linear);
            areas_view = v.findViewById(R.id.areas_list);
            cities_and_towns_view = v.findViewById(R.id.local_towns);
            datetime_view = v.findViewById(R.id.datetime);
            extra_info_image = v.findViewById(R.id.extra_info_image);
            data_view = v.findViewById(R.id.data);
            extra_info_button = v.findViewById(R.id.extra_info_button);
            selected = false;
        }

        @Override
        public boolean onLongClick(View v) {
            this.selected = !this.selected;
            return true;
        }
    }

    /**
     * Like AlertViewHolder but without the towns text, matching the news row layout.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public LinearLayout linearLayout;
        public TextView datetime_view;
        public TextView areas_view;
        public ImageView extra_info_image;
        public RelativeLayout data_view;
        public RelativeLayout extra_info_button;
        public boolean selected;
        public int cumtaId;

        public NewsViewHolder(View v) {
            super(v);
            v.setOnLongClickListener(this);
            linearLayout = (LinearLayout) v.findViewById(R.id.card_linear);
            areas_view = v.findViewById(R.id.areas_list);
            datetime_view = v.findViewById(R.id.datetime);
            extra_info_image = v.findViewById(R.id.extra_info_image);
            data_view = v.findViewById(R.id.data);
            extra_info_button = v.findViewById(R.id.extra_info_button);
            selected = false;
        }

        @Override
        public boolean onLongClick(View v) {
            // Logs each long press on the row view under the "CumtaDebug" tag before flipping the
            // flag.
            Log.d("CumtaDebug", "LONG");
            this.selected = !this.selected;
            return true;
        }
    }

}
