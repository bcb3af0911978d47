/*
 * Renders a TV program guide as a grid: one row per day start, with a horizontal window of whole
 * hours on a 24-hour clock, and each program drawn as a focusable cell whose width is proportional
 * to its duration. setData stores the days and their items and picks the visible rows; populate
 * then rebuilds the time header, the day header and the grid from dayOffset and hourOffset, and
 * moves focus. D-pad key presses on a cell go through canScroll and scroll, which shift an offset
 * and repopulate, so focus stays on a matching cell. Focus changes record the current cell and
 * notify the selection listener.
 */
package com.jalrafen.audiobible.widget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.dortefen.lcmbible.R;

public class TvProgramScheduleView extends LinearLayout implements View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Holds Long day start timestamps, and each one is used as a key into itemsByDayStart; it
     * stays null until setData, which keeps populate from drawing anything.
     */
    public ArrayList dayStartTimes;
    /**
     * Maps each Long day start to a List of ScheduleItem whose start and end times are read as
     * milliseconds from that day's midnight.
     */
    public HashMap itemsByDayStart;
    /**
     * Index in dayStartTimes of the first visible row.
     */
    public int dayOffset;

    /**
     * First visible hour, kept between 0 and 24 - hoursToShow by canScroll.
     */
    public int hourOffset;
    public int daysToShow;
    public int hoursToShow;
    /**
     * Visible width in milliseconds; for example, 3 hours gives 10,800,000, which is used as the
     * weight sum of each grid row.
     */
    public int visibleDurationMillis;

    public LinearLayout gridLayout;
    public LinearLayout timeHeader;
    public LinearLayout dayHeader;

    /**
     * Last cell that gained focus; it is set only for views tagged with ItemInfo, so the casts in
     * canScroll and populate hold.
     */
    public View focusedView;

    public OnScheduleItemSelectedListener scheduleItemSelectedListener;

    public TvProgramScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Skips building child views in the layout editor, where resources and the clock are not
        // needed.
        if (isInEditMode()) {
            return;
        }

        final int color = getResources().getColor(R.color.app_bar_color, null);

        setOrientation(VERTICAL);

        LinearLayout headerLayout = new LinearLayout(getContext());
        headerLayout.setLayoutParams(createLayoutParams(MATCH_PARENT, (int) getDimension(R.dimen.tv_schedule_time_header_height), 0));
        headerLayout.setOrientation(HORIZONTAL);
        addView(headerLayout);

        View filler = new View(getContext());
        filler.setLayoutParams(createLayoutParams((int) getDimension(R.dimen.tv_schedule_day_header_width), MATCH_PARENT, 0));
        filler.setBackgroundColor(color);
        headerLayout.addView(filler);

        timeHeader = new LinearLayout(getContext());
        timeHeader.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT, 0));
        timeHeader.setBackgroundColor(color);
        timeHeader.setOrientation(HORIZONTAL);
        headerLayout.addView(timeHeader);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT, 0));
        contentLayout.setOrientation(HORIZONTAL);
        addView(contentLayout);

        dayHeader = new LinearLayout(getContext());
        dayHeader.setLayoutParams(createLayoutParams((int) getDimension(R.dimen.tv_schedule_day_header_width), MATCH_PARENT, 0));
        dayHeader.setBackgroundColor(color);
        dayHeader.setOrientation(VERTICAL);
        contentLayout.addView(dayHeader);

        gridLayout = new LinearLayout(getContext());
        gridLayout.setLayoutParams(createLayoutParams(MATCH_PARENT, MATCH_PARENT, 0));
        gridLayout.setBackgroundColor(Color.DKGRAY);
        gridLayout.setOrientation(VERTICAL);
        gridLayout.setWeightSum(daysToShow);
        contentLayout.addView(gridLayout);

        // dayStartTimes is still null here, so populate returns at once; these calls only set the
        // counts and the header weight sums.
        setDaysToShow(4);
        setHoursToShow(3);

        // Starts at the current hour but never lets the window run past midnight; for example, at
        // 22:00 with 3 hours shown, the offset is 21 and the window covers 21:00 to 24:00.
        hourOffset = Math.min(getCurrentHour(), 24 - hoursToShow);
    }

    public TvProgramScheduleView(Context context) {
        this(context, null);
    }

    /**
     * Returns the cell in row whose item start is nearest to the target's start; on a tie, the
     * earlier child wins. Untagged placeholder cells are skipped, and when none match, the first
     * child is returned, which may be a placeholder or null for an empty row.
     */
    public static View findClosestView(ScheduleItem targetItem, ViewGroup row) {
        View closest = null;

        long minDistance = Long.MAX_VALUE;
        for (int i = 0; i < row.getChildCount(); i++) {
            final View v = row.getChildAt(i);
            // Empty placeholder cells carry no item info
            if (!(v.getTag() instanceof ItemInfo)) {
                continue;
            }
            final ItemInfo info = (ItemInfo) v.getTag();
            final long distance = Math.abs(info.scheduleItem.startTime - targetItem.startTime);
            if (distance < minDistance) {
                minDistance = distance;
                closest = v;
            }
        }

        if (closest == null) {
            closest = row.getChildAt(0);
        }

        return closest;
    }

    public static LinearLayout.LayoutParams createLayoutParams(int width, int height, int weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.weight = weight;
        return params;
    }

    /**
     * Returns the index of the first day start whose day of month equals today's, or 0 when none
     * matches.
     */
    private int getCurrentDayOffset() {
        final Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        for (int i = 0; i < dayStartTimes.size(); i++) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis((Long) dayStartTimes.get(i));
            if (c.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                return i;
            }
        }

        return 0;
    }

    private int getCurrentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Builds a cell with a 2-line ellipsized title and a "start - end" line; a null item yields an
     * empty, non-focusable spacer used to pad the row start.
     */
    public final LinearLayout createItemView(ScheduleItem scheduleItem) {
        final int padding = (int) getDimension(R.dimen.tv_schedule_item_padding);

        LinearLayout l = new LinearLayout(getContext());
        l.setBackgroundResource(R.drawable.tv_schedule_button_background_states);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(padding, padding, padding, padding);

        if (scheduleItem != null) {
            l.setFocusable(true);
            l.setFocusable(true);

            TextView programTitle = new TextView(getContext());
            programTitle.setLayoutParams(createLayoutParams(MATCH_PARENT, 0, 1));
            programTitle.setText(scheduleItem.episodeName);
            programTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_title_font_size));
            programTitle.setLines(2);
            programTitle.setEllipsize(TextUtils.TruncateAt.END);
            programTitle.setTextColor(Color.WHITE);
            programTitle.setGravity(Gravity.TOP);
            l.addView(programTitle);

            String timeRange = TimeUtils.formatTimeOfDay(scheduleItem.startTime) + " - " + TimeUtils.formatTimeOfDay(scheduleItem.endTime);
            TextView programTime = new TextView(getContext());
            programTime.setLayoutParams(createLayoutParams(MATCH_PARENT, WRAP_CONTENT, 0));
            programTime.setText(timeRange);
            programTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_time_font_size));
            programTime.setLines(1);
            programTime.setEllipsize(TextUtils.TruncateAt.END);
            l.addView(programTime);
        }

        return l;
    }

    public final float getDimension(int id) {
        return getResources().getDimension(id);
    }

    public void setOnScheduleItemSelectedListener(OnScheduleItemSelectedListener scheduleItemSelectedListener) {
        this.scheduleItemSelectedListener = scheduleItemSelectedListener;
    }

    /**
     * Changing the row count redraws at once, keeping the current focus target logic with NONE.
     */
    public void setDaysToShow(int daysToShow) {
        this.daysToShow = daysToShow;
        this.dayHeader.setWeightSum(daysToShow);
        populate(ScrollDirection.NONE);
    }

    public void setHoursToShow(int hoursToShow) {
        this.hoursToShow = hoursToShow;
        // Converts hours to milliseconds, 3,600,000 per hour; this must match the weights given to
        // cells in populate, or widths become wrong.
        this.visibleDurationMillis = hoursToShow * 60 * 60 * 1000;
        this.timeHeader.setWeightSum(hoursToShow);
        populate(ScrollDirection.NONE);
    }

    /**
     * Callers check canScroll first, since this method changes the offsets without any bounds
     * check.
     */
    public final void scroll(ScrollDirection direction) {
        switch (direction) {
            case LEFT:
                hourOffset--;
                break;
            case RIGHT:
                hourOffset++;
                break;
            case UP:
                dayOffset--;
                break;
            case DOWN:
                dayOffset++;
                break;
        }

        populate(direction);
    }

    /**
     * Scrolling is allowed only when focus sits on an edge cell facing the scroll direction and
     * the offset can still move. For example, RIGHT needs the last cell in its row and hourOffset
     * below 24 - hoursToShow.
     */
    public final boolean canScroll(ScrollDirection direction) {
        final boolean canScroll;
        if (focusedView != null) {
            ItemInfo info = (ItemInfo) focusedView.getTag();
            switch (direction) {
                case LEFT:
                    canScroll = (info.isFirstInRow && hourOffset > 0);
                    break;
                case RIGHT:
                    canScroll = (info.isLastInRow && hourOffset < 24 - hoursToShow);
                    break;
                case UP:
                    canScroll = (info.isFirstColumn && dayOffset > 0);
                    break;
                case DOWN:
                    canScroll = (info.isLastColumn && dayOffset < (dayStartTimes.size() - daysToShow));
                    break;
                default:
                    canScroll = false;
                    break;
            }
        } else {
            canScroll = false;
        }

        return canScroll;
    }

    /**
     * Copies both collections, then jumps to today's row, kept so the last visible row is the
     * last day start when there are enough days.
     */
    public final void setData(ArrayList dayStartTimes, HashMap itemsByDayStart) {
        this.dayStartTimes = new ArrayList(dayStartTimes);
        this.itemsByDayStart = new HashMap(itemsByDayStart);

        // For example, with 7 days, 4 shown and today at index 5, the offset is min(5, 3) = 3, so
        // rows 3 to 6 are shown.
        this.dayOffset = Math.min(getCurrentDayOffset(), Math.max(0, this.dayStartTimes.size() - daysToShow));
        populate(ScrollDirection.NONE);
    }

    /**
     * Rebuilds all three areas from scratch, then moves focus. Every scroll or setting change ends
     * here, and the old focused view is discarded but its ItemInfo tag is still read to choose the
     * new target.
     */
    public final void populate(ScrollDirection scrollDirection) {
        if ((dayStartTimes == null) || (itemsByDayStart == null)) {
            return;
        }

        timeHeader.removeAllViews();
        for (int i = hourOffset; i < hourOffset + hoursToShow; i++) {
            TextView timeView = new TextView(getContext());
            timeView.setBackgroundResource(R.drawable.tv_schedule_time_header_background);
            timeView.setPadding(((int) getDimension(R.dimen.tv_schedule_header_padding)), 0, 0, 0);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getDimension(R.dimen.tv_schedule_item_title_font_size));
            // Passes the hour as milliseconds since midnight, matching how item times are stored.
            timeView.setText(TimeUtils.formatTimeOfDay(i * 60 * 60 * 1000L));
            timeView.setTextColor(getResources().getColor(R.color.toolbar_title_color, null));
            timeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            timeView.setLayoutParams(createLayoutParams(0, MATCH_PARENT, 1));
            timeHeader.addView(timeView);
        }

        dayHeader.removeAllViews();
        for (int i = dayOffset; i < Math.min(dayOffset + daysToShow, dayStartTimes.size()); i++) {
            TextView dayView = new TextView(getContext());
            dayView.setPadding((int) getDimension(R.dimen.tv_schedule_header_padding), 0, 0, 0);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(R.dimen.tv_schedule_item_title_font_size));

            long startTime = ((long) dayStartTimes.get(i));
            Date date = new Date(startTime);

            String DATE_FORMAT = "EEEE"; // Full day name. E.g. "Thursday".
            // Builds the header pattern in the locale's day/month order, such as "EEEE\ndd/MM",
            // with the day name on the first line.
            char[] order = DateFormat.getDateFormatOrder(getContext());
            StringBuilder b = new StringBuilder(DATE_FORMAT).append("\n"); // Insert a newline
            for (char c : order) {
                if (c == 'd') {
                    b.append("dd/");
                } else if (c == 'M') {
                    b.append("MM/");
                }
            }
            // Drops the slash after the last day or month field.
            b.deleteCharAt(b.length() - 1);  // Remove trailing character
            DATE_FORMAT = b.toString();

            String dateString = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date);
            dayView.setText(dateString);

            dayView.setTextColor(getResources().getColor(R.color.toolbar_title_color, null));
            dayView.setGravity(Gravity.CENTER);
            dayView.setBackgroundResource(R.drawable.tv_schedule_day_header_background);
            dayView.setLayoutParams(createLayoutParams(MATCH_PARENT, 0, 1));
            dayHeader.addView(dayView);
        }

        gridLayout.removeAllViews();
        final long rowStartTime = hourOffset * 60 * 60 * 1000L;
        final long rowEndTime = rowStartTime + visibleDurationMillis;
        for (int rowIndex = dayOffset; rowIndex < Math.min(dayOffset + daysToShow, dayStartTimes.size()); rowIndex++) {
            LinearLayout rowLayout = new LinearLayout(this.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Cell weights are item durations in milliseconds, so each width is proportional to
            // its share of the window. For example, with a window of 18:00 to 21:00, an item from
            // 17:30 to 18:30 is clipped to 30 minutes and gets 1,800,000 of 10,800,000, which is
            // one sixth.
            rowLayout.setWeightSum(visibleDurationMillis);
            rowLayout.setLayoutParams(createLayoutParams(MATCH_PARENT, 0, 1));

            final Long dayStartTime = (Long) dayStartTimes.get(rowIndex);
            List<ScheduleItem> scheduleItems = (List<ScheduleItem>) itemsByDayStart.get(dayStartTime);
            ItemInfo lastItemInfo = null;
            if (scheduleItems != null) {
                for (int itemIndex = 0; itemIndex < scheduleItems.size(); itemIndex++) {
                    final ScheduleItem scheduleItem = scheduleItems.get(itemIndex);
                    long startTime = scheduleItem.startTime;
                    long endTime = scheduleItem.endTime;

                    // A first item ending after 24:00 is treated as wrapping past midnight: only
                    // the part from 0 to its end minus one day is drawn. For example, 23:00 to
                    // 25:00 becomes 0:00 to 1:00.
                    if (itemIndex == 0 && endTime > DateUtils.DAY_IN_MILLIS) {
                        endTime -= DateUtils.DAY_IN_MILLIS;
                        startTime = 0L;
                    }

                    // Skips items that lie wholly outside the window; items that merely touch an
                    // edge are also skipped.
                    if ((startTime >= rowEndTime) || (endTime <= rowStartTime)) {
                        continue;
                    }

                    View button = createItemView(scheduleItem);
                    button.setOnKeyListener(this);
                    button.setOnFocusChangeListener(this);

                    ItemInfo itemInfo = new ItemInfo();
                    itemInfo.scheduleItem = scheduleItem;
                    itemInfo.column = rowIndex - dayOffset;
                    // This is read before any spacer is added, so a child count of 0 marks the
                    // first visible item.
                    itemInfo.isFirstInRow = (rowLayout.getChildCount() == 0);
                    itemInfo.isFirstColumn = (rowIndex == dayOffset);
                    // Is true only for the row in the last visible slot; when fewer days remain
                    // than daysToShow, no row gets it.
                    itemInfo.isLastColumn = (rowIndex == dayOffset + daysToShow - 1);
                    lastItemInfo = itemInfo;

                    button.setTag(itemInfo);

                    // Clips the item to the window so its weight counts only the visible part.
                    if (startTime < rowStartTime) {
                        startTime = rowStartTime;
                    }

                    if (endTime > rowEndTime) {
                        endTime = rowEndTime;
                    }

                    button.setLayoutParams(createLayoutParams(0, MATCH_PARENT, (int) (endTime - startTime)));

                    // Only the first visible item can get a leading spacer, sized to the gap
                    // between the window start and that item; later gaps between items get no
                    // spacer.
                    if ((rowLayout.getChildCount() == 0) && (startTime > rowStartTime)) {
                        View emptyButton = createItemView(null);
                        emptyButton.setLayoutParams(createLayoutParams(0, MATCH_PARENT, (int) (startTime - rowStartTime)));
                        rowLayout.addView(emptyButton);
                    }

                    rowLayout.addView(button);
                }
            }

            // The last visible item is known only after the loop, so the flag is set here.
            if (lastItemInfo != null) {
                lastItemInfo.isLastInRow = true;
            }

            gridLayout.addView(rowLayout);
        }

        View scrollTarget = null;
        // Without a previously focused cell, there is nothing to match, so the code falls back to
        // focusing the top-left cell.
        if (focusedView == null) {
            scrollDirection = ScrollDirection.NONE;
        }

        if (scrollDirection != ScrollDirection.NONE) {
            ItemInfo itemInfo = (ItemInfo) focusedView.getTag();
            // After a left scroll, it chooses the last cell in the same row that starts before the
            // old focused item, and falls back to the row's first child.
            if (scrollDirection == ScrollDirection.LEFT) {
                ViewGroup rowViewGroup = (ViewGroup) gridLayout.getChildAt(itemInfo.column);
                ScheduleItem scheduleItem = itemInfo.scheduleItem;
                for (int i = 0; i < rowViewGroup.getChildCount(); i++) {
                    final View child = rowViewGroup.getChildAt(i);
                    if (!(child.getTag() instanceof ItemInfo)) {
                        continue;
                    }
                    ItemInfo info = (ItemInfo) child.getTag();
                    if (info.scheduleItem.startTime < scheduleItem.startTime) {
                        scrollTarget = child;
                    }
                }

                if (scrollTarget == null) {
                    scrollTarget = rowViewGroup.getChildAt(0);
                }
            } else if (scrollDirection == ScrollDirection.RIGHT) {
                ViewGroup rowViewGroup = (ViewGroup) gridLayout.getChildAt(itemInfo.column);
                ScheduleItem scheduleItem = itemInfo.scheduleItem;
                // Target the item following the last one that starts no later than the focused item
                View nextChild = null;
                for (int i = rowViewGroup.getChildCount() - 1; i >= 0; i--) {
                    final View child = rowViewGroup.getChildAt(i);
                    if (!(child.getTag() instanceof ItemInfo)) {
                        continue;
                    }
                    ItemInfo info = (ItemInfo) child.getTag();
                    // Walking from the end, it stops at the first cell starting no later than the
                    // old item, so nextChild ends on the cell just after it.
                    if (info.scheduleItem.startTime <= scheduleItem.startTime) {
                        break;
                    }

                    nextChild = child;
                }
                scrollTarget = nextChild;

                if (scrollTarget == null) {
                    // When nothing starts later, it falls back to the row's last child.
                    scrollTarget = rowViewGroup.getChildAt(rowViewGroup.getChildCount() - 1);
                }
            } else if (scrollDirection == ScrollDirection.UP) {
                // Scrolling up brings a new top row into view, so it searches row 0 for the start
                // time nearest to the old item; DOWN does the same with the bottom slot.
                ViewGroup rowViewGroup = (ViewGroup) gridLayout.getChildAt(0);
                scrollTarget = findClosestView(itemInfo.scheduleItem, rowViewGroup);
            } else if (scrollDirection == ScrollDirection.DOWN) {
                ViewGroup rowViewGroup = (ViewGroup) gridLayout.getChildAt(daysToShow - 1);
                scrollTarget = findClosestView(itemInfo.scheduleItem, rowViewGroup);
            }
        } else if (gridLayout.getChildCount() > 0) {
            // The first child may be a spacer, which was never made focusable.
            scrollTarget = ((ViewGroup) gridLayout.getChildAt(0)).getChildAt(0);
        }

        if (scrollTarget != null) {
            scrollTarget.requestFocus();
        }
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (!(v.getTag() instanceof ItemInfo)) {
            return;
        }

        // Only gaining focus matters; a loss of focus leaves focusedView unchanged until the next
        // cell gains it.
        if (hasFocus) {
            this.focusedView = v;

            ScheduleItem scheduleItem = null;
            final Object tag = v.getTag();
            if (tag instanceof ItemInfo) {
                ItemInfo itemInfo = (ItemInfo) tag;
                scheduleItem = itemInfo.scheduleItem;
            }

            if (scheduleItem != null && scheduleItemSelectedListener != null) {
                scheduleItemSelectedListener.onScheduleItemSelected(scheduleItem);
            }
        }
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles only key-down, so each press scrolls once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (canScroll(ScrollDirection.LEFT)) {
                scroll(ScrollDirection.LEFT);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (canScroll(ScrollDirection.RIGHT)) {
                scroll(ScrollDirection.RIGHT);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (canScroll(ScrollDirection.UP)) {
                scroll(ScrollDirection.UP);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (canScroll(ScrollDirection.DOWN)) {
                scroll(ScrollDirection.DOWN);
                return true;
            }
        }

        // Returning false for a key that did not scroll lets the default focus search move between
        // cells inside the grid.
        return false;
    }

    /**
     * Attached as the tag of every program cell, it holds what navigation needs without searching
     * the grid; spacers carry no tag.
     */
    public static class ItemInfo {
        public ScheduleItem scheduleItem;
        /**
         * Holds the row's position among the visible rows (rowIndex - dayOffset), which is also
         * its child index in gridLayout.
         */
        public int column;
        public boolean isFirstInRow;
        public boolean isLastInRow;
        public boolean isFirstColumn;
        public boolean isLastColumn;
    }

    /**
     * NONE redraws without matching the old focus, and scroll leaves the offsets unchanged for it.
     */
    public enum ScrollDirection {
        LEFT, RIGHT, UP, DOWN, NONE
    }

    public interface OnScheduleItemSelectedListener {

        void onScheduleItemSelected(ScheduleItem scheduleItem);
    }
}
