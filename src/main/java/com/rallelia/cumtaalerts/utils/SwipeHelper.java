package com.rallelia.cumtaalerts.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-reveal callback for a RecyclerView. Swiping a row left slides it aside over the buttons
 * a subclass gives in instantiateUnderlayButton. While a row is open every touch on the list goes
 * to it: a tap on a button calls the button's listener with the row's position, and any other tap
 * or drag closes the row. The caller attaches it to the list with an ItemTouchHelper.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Width of one button in dp. The buttons sit side by side at the right end of the row.
     */
    public static final int BUTTON_WIDTH = 90;

    /**
     * A row swipes only while both are true.
     */
    public boolean allowedSwipe = false;
    public boolean swipeActivated = false;

    private final RecyclerView recyclerView;
    private final float density;
    private RecyclerView.ViewHolder buttonsHolder;
    private List<UnderlayButton> buttons = new ArrayList<>();
    /**
     * Adapter position of the open row, or -1 when no row is open.
     */
    private int swipedPos = -1;

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        density = context.getResources().getDisplayMetrics().density;
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RecyclerView.ViewHolder holder = SwipeHelper.this.recyclerView.findViewHolderForAdapterPosition(swipedPos);
                if (holder != null) {
                    List<UnderlayButton> rowButtons = buttonsOf(holder);
                    for (int i = 0; i < rowButtons.size(); i++) {
                        if (buttonRect(holder.itemView, i, rowButtons.size()).contains(e.getX(), e.getY())) {
                            // The listener owns the row from here (Delete removes it).
                            int position = swipedPos;
                            swipedPos = -1;
                            rowButtons.get(i).clickListener.onClick(position);
                            return true;
                        }
                    }
                }
                closeSwipedRow();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                closeSwipedRow();
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // While a row is open the whole gesture comes here, not to the rows.
                return swipedPos >= 0;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                gestureDetector.onTouchEvent(e);
            }
        });
    }

    public abstract void instantiateUnderlayButton(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean isItemViewSwipeEnabled() {
        return allowedSwipe && swipeActivated;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * The swiped row stays aside, over its buttons, until the next touch.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        swipedPos = viewHolder.getAdapterPosition();
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            View itemView = viewHolder.itemView;
            List<UnderlayButton> rowButtons = buttonsOf(viewHolder);
            // A full swipe moves the row only as far as its buttons reach.
            dX = dX * rowButtons.size() * BUTTON_WIDTH * density / itemView.getWidth();
            for (int i = 0; i < rowButtons.size(); i++)
                rowButtons.get(i).draw(c, buttonRect(itemView, i, rowButtons.size()), density);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private List<UnderlayButton> buttonsOf(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != buttonsHolder) {
            buttons = new ArrayList<>();
            instantiateUnderlayButton(recyclerView, viewHolder, buttons);
            buttonsHolder = viewHolder;
        }
        return buttons;
    }

    /**
     * Button i of count, in the list's coordinates.
     */
    private RectF buttonRect(View itemView, int i, int count) {
        float width = BUTTON_WIDTH * density;
        float right = itemView.getRight() - (count - 1 - i) * width;
        return new RectF(right - width, itemView.getTop(), right, itemView.getBottom());
    }

    /**
     * Rebinding the open row makes the ItemTouchHelper put it back in place.
     */
    private void closeSwipedRow() {
        if (swipedPos >= 0) {
            recyclerView.getAdapter().notifyItemChanged(swipedPos);
            swipedPos = -1;
        }
    }

    public static class UnderlayButton {
        private final String text;
        private final int color;
        private final UnderlayButtonClickListener clickListener;

        /**
         * The buttons are drawn as text on their colour; imageResId is not drawn.
         */
        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.color = color;
            this.clickListener = clickListener;
        }

        private void draw(Canvas c, RectF rect, float density) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            c.drawRect(rect, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    public interface UnderlayButtonClickListener {
        void onClick(int position);
    }
}
