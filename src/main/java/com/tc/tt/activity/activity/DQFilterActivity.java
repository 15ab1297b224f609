/*
 * Builds a filter screen whose choices are copied into the shared DQData filter only when the
 * confirm button is pressed with an empty search box. For each option list (travel time, hotel
 * stars, flights, trip days) onCreate lays out a grid of cells, presets each cell's selection from
 * the filter, and attaches a click listener that changes only the cells' selected state. A seek
 * bar maps progress to a per-person budget in steps of 1000, with a label that follows the thumb.
 * Non-empty search text instead starts a background product-number check that opens a web view on
 * success. Cancel and reset never write to the filter, so backing out leaves the filter unchanged.
 */
package com.tc.tt.activity.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCTrackAgent;
import com.tc.net.TCNetUtil;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.DQFilterTableCellView;
import com.tc.tt.activity.R;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DQFilterActivity extends DQActivity {

    /**
     * Cells per table row; the flight table uses two columns, the other tables four.
     */
    private static final int TIME_COLUMN_COUNT = 4;
    private static final int HOTEL_COLUMN_COUNT = 4;
    private static final int FLIGHT_COLUMN_COUNT = 2;
    private static final int DAYS_COLUMN_COUNT = 4;
    /**
     * Shared singleton filter from DQData; its option lists fix the cell counts, and its selected
     * lists are overwritten in the confirm handler.
     */
    private DQData.DQFilter filter;
    /**
     * Indexed the same as filter.timeSpans, so cell i stands for option i; the other cell arrays
     * follow the same rule for their lists.
     */
    private DQFilterTableCellView[] timeSpanCells;
    private TextView filter_budget_tip;
    private SeekBar filter_budget_seekbar;
    private DecimalFormat budgetFormat;
    private DQFilterTableCellView[] hotelCells;
    private DQFilterTableCellView[] flightCells;
    private DQFilterTableCellView[] daysCells;
    private EditText filter_search_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // onClick事件
        findViewById(R.id.filter_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections exist only in the cell views until confirm, so leaving here discards
                // them without touching the filter.
                onBackPressed();
            }
        });
        findViewById(R.id.filter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting changes only the widgets; the filter itself is rewritten only if the
                // user then presses confirm.
                new AlertDialog.Builder(DQFilterActivity.this).setMessage("确认重置所有筛选条件吗？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 旅行时间
                        for (int i = 0; i < timeSpanCells.length; i++) {
                            timeSpanCells[i].setSelected(false);
                        }
                        // Every group resets to its first cell alone, the same state its click
                        // listener falls back to.
                        timeSpanCells[0].setSelected(true);
                        // 人均预算
                        filter_budget_seekbar.setProgress(budget2SeekBarProgress(20000));
                        // 酒店星级
                        for (int i = 0; i < hotelCells.length; i++) {
                            hotelCells[i].setSelected(false);
                        }
                        hotelCells[0].setSelected(true);
                        // 航班
                        for (int i = 0; i < flightCells.length; i++) {
                            flightCells[i].setSelected(false);
                        }
                        flightCells[0].setSelected(true);
                        // 行程天数
                        for (int i = 0; i < daysCells.length; i++) {
                            daysCells[i].setSelected(false);
                        }
                        daysCells[0].setSelected(true);
                        // 商品搜索
                        filter_search_et.setText("");
                    }
                }).show();
                // show() does not block, so this event is logged when the reset button is tapped,
                // whether or not the dialog is confirmed.
                TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "重设");
            }
        });
        findViewById(R.id.filter_ok).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.dq_red_disable));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(getResources().getColor(R.color.dq_red));
                }
                // Returning false leaves the touch unconsumed, so the click listener below still
                // receives the tap.
                return false;
            }
        });
        findViewById(R.id.filter_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty search text takes priority: the search runs and none of the cell
                // selections are saved.
                if (TextUtils.isEmpty(filter_search_et.getEditableText().toString())) {
                    // 返回
                    setResult(RESULT_OK);
                    // 旅行时间
                    filter.getmTimeSpans().clear();
                    for (int i = 0; i < timeSpanCells.length; i++) {
                        if (timeSpanCells[i].isSelected()) {
                            filter.getmTimeSpans().add(filter.timeSpans.get(i));
                        }
                    }
                    // 人均预算
                    filter.setmBudget(seekBarProgress2Budget(filter_budget_seekbar.getProgress()));
                    // 酒店星级
                    filter.getmHotelStars().clear();
                    for (int i = 0; i < hotelCells.length; i++) {
                        if (hotelCells[i].isSelected()) {
                            filter.getmHotelStars().add(filter.hotelStars.get(i));
                        }
                    }
                    // 航班(不可以为空)
                    for (int i = 0; i < flightCells.length; i++) {
                        if (flightCells[i].isSelected()) {
                            filter.setmFlightTransit(filter.flightTransits.get(i));
                        }
                    }
                    // 行程天数
                    filter.getmTravelDays().clear();
                    for (int i = 0; i < daysCells.length; i++) {
                        if (daysCells[i].isSelected()) {
                            filter.getmTravelDays().add(filter.travelDays.get(i));
                        }
                    }
                    TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "使用筛选条件");
                    finish();
                } else {
                    doSearch();
                }
            }
        });
        // MARK:------------------数据初始化------------------
        filter = DQData.getInstance().getDQFilter();
        // 初始化 旅行时间
        final TableLayout filter_time_table = (TableLayout) findViewById(R.id.filter_time_table);
        // Filter options are read here, so the cell arrays are sized before any listener can run.
        timeSpanCells = new DQFilterTableCellView[filter.timeSpans.size()];
        View.OnClickListener timeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the cell's index in timeSpanCells, set while building the grid.
                int index = (int) v.getTag();
                // The first cell is exclusive: choosing it clears all others.
                if (index == 0) {
                    timeSpanCells[0].setSelected(true);
                    for (int i = 1; i < timeSpanCells.length; i++) {
                        timeSpanCells[i].setSelected(false);
                    }
                } else {
                    timeSpanCells[0].setSelected(false);
                    v.setSelected(!v.isSelected());
                    boolean anyOtherSelected = false, allOthersSelected = true;
                    for (int i = 1; i < timeSpanCells.length; i++) {
                        anyOtherSelected = anyOtherSelected | timeSpanCells[i].isSelected();
                        allOthersSelected = allOthersSelected & timeSpanCells[i].isSelected();
                    }
                    // Any other cell deselects the first. If that leaves no other cell selected,
                    // or every other cell selected, the group collapses back to the first cell.
                    // With four cells, selecting 1, 2 and then 3 collapses to cell 0.
                    if (!anyOtherSelected || allOthersSelected) {
                        // This recursive call logs the tracking event a second time.
                        onClick(timeSpanCells[0]);
                    }
                }
                TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "旅行时间");
            }
        };
        // j continues across rows: when a row ends, the update sets j = i * COUNT + COUNT, which
        // is the next row's first index. For 6 cells, maxRow = 2; row 0 holds j 0 to 3 and row 1
        // holds 4 and 5.
        for (int i = 0, j = 0, maxRow = (int) Math.ceil((double) timeSpanCells.length / TIME_COLUMN_COUNT); i < maxRow; i++) {
            TableRow tableRow = new TableRow(this);
            for (int column = 0; column < TIME_COLUMN_COUNT && j < timeSpanCells.length; column++, j = i * TIME_COLUMN_COUNT + column) {
                DQFilterTableCellView cellView = new DQFilterTableCellView(this);
                DQData.DQFilter.DQFilterPriority timeSpan = filter.timeSpans.get(j);
                cellView.setText(timeSpan.title);
                // A cell starts selected when the filter's current list contains that option
                // object.
                cellView.setSelected(filter.getmTimeSpans().contains(timeSpan));
                cellView.setTag(j);
                cellView.setOnClickListener(timeOnClickListener);
                // 是否有上下左右分割线
                if (i == 0) {
                    cellView.setShowTopDivider(false);
                }
                // The bottom divider is hidden when no cell sits below. For 6 cells, index 2 gives
                // 2 + 4 = 6 > 5, so it is hidden; index 1 gives 5, so it is kept.
                if (i == maxRow - 1 || i * TIME_COLUMN_COUNT + column + TIME_COLUMN_COUNT > timeSpanCells.length - 1) {
                    cellView.setShowBottomDivider(false);
                }
                if (column == 0) {
                    cellView.setShowLeftDivider(false);
                }
                // The right divider is hidden on the last column and on the final cell of a short
                // row.
                if (column == TIME_COLUMN_COUNT - 1 || j == timeSpanCells.length - 1) {
                    cellView.setShowRightDivider(false);
                }
                tableRow.addView(cellView);
                timeSpanCells[j] = cellView;
            }
            filter_time_table.addView(tableRow);
        }
        // 初始化 人均预算
        filter_budget_tip = (TextView) findViewById(R.id.filter_budget_tip);
        // Groups thousands with commas, so 12000 shows as "12,000".
        budgetFormat = new DecimalFormat("#,###");
        filter_budget_seekbar = (SeekBar) findViewById(R.id.filter_budget_seekbar);
        filter_budget_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int budget = seekBarProgress2Budget(progress);
                filter_budget_tip.setText("¥" + budgetFormat.format(budget));
                ((RelativeLayout.LayoutParams) filter_budget_tip.getLayoutParams()).leftMargin = (int) (dp2px(61.0) + progress / 100.0 * (seekBar.getWidth() - dp2px(22.0)) - filter_budget_tip.getWidth() / 2);
                // Only user drags are logged; changes made by reset or the delayed initial value
                // are not.
                if (fromUser) {
                    TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "人均预算");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The stored budget is applied 500 ms later so that the label-positioning code above runs
        // with real view widths. If the value maps to the bar's current progress, no change
        // callback fires.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                filter_budget_seekbar.setProgress(budget2SeekBarProgress(filter.getmBudget()));
            }
        }.sendEmptyMessageDelayed(0, 500);
        // 初始化 酒店星级
        TableLayout filter_hotel_table = (TableLayout) findViewById(R.id.filter_hotel_table);
        // Hotel cells use the same grid layout and first-cell-exclusive rules as travel time.
        hotelCells = new DQFilterTableCellView[filter.hotelStars.size()];
        View.OnClickListener hotelOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                if (index == 0) {
                    hotelCells[0].setSelected(true);
                    for (int i = 1; i < hotelCells.length; i++) {
                        hotelCells[i].setSelected(false);
                    }
                } else {
                    hotelCells[0].setSelected(false);
                    v.setSelected(!v.isSelected());
                    boolean anyOtherSelected = false, allOthersSelected = true;
                    for (int i = 1; i < hotelCells.length; i++) {
                        anyOtherSelected = anyOtherSelected | hotelCells[i].isSelected();
                        allOthersSelected = allOthersSelected & hotelCells[i].isSelected();
                    }
                    // Collapses to the first cell when none or all of the other hotel cells are
                    // selected.
                    if (!anyOtherSelected || allOthersSelected) {
                        onClick(hotelCells[0]);
                    }
                }
                TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "酒店星级");
            }
        };
        for (int i = 0, j = 0, maxRow = (int) Math.ceil((double) hotelCells.length / HOTEL_COLUMN_COUNT); i < maxRow; i++) {
            TableRow tableRow = new TableRow(this);
            for (int column = 0; column < HOTEL_COLUMN_COUNT && j < hotelCells.length; column++, j = i * HOTEL_COLUMN_COUNT + column) {
                DQFilterTableCellView cellView = new DQFilterTableCellView(this);
                DQData.DQFilter.DQFilterKeyTitle hotelStar = filter.hotelStars.get(j);
                cellView.setText(hotelStar.title);
                cellView.setSelected(filter.getmHotelStars().contains(hotelStar));
                cellView.setTag(j);
                cellView.setOnClickListener(hotelOnClickListener);
                // 是否有上下左右分割线
                if (i == 0) {
                    cellView.setShowTopDivider(false);
                }
                if (i == maxRow - 1 || i * HOTEL_COLUMN_COUNT + column + HOTEL_COLUMN_COUNT > hotelCells.length - 1) {
                    cellView.setShowBottomDivider(false);
                }
                if (column == 0) {
                    cellView.setShowLeftDivider(false);
                }
                if (column == HOTEL_COLUMN_COUNT - 1 || j == hotelCells.length - 1) {
                    cellView.setShowRightDivider(false);
                }
                tableRow.addView(cellView);
                hotelCells[j] = cellView;
            }
            filter_hotel_table.addView(tableRow);
        }
        // 初始化 航班
        TableLayout filter_flight_table = (TableLayout) findViewById(R.id.filter_flight_table);
        flightCells = new DQFilterTableCellView[filter.flightTransits.size()];
        View.OnClickListener flightOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flights are single-choice: each click clears every cell, then selects the tapped
                // one.
                for (int i = 0; i < flightCells.length; i++) {
                    flightCells[i].setSelected(false);
                }
                v.setSelected(true);
                TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "航班");
            }
        };
        // The same row and index arithmetic as above, with two columns.
        for (int i = 0, j = 0, maxRow = (int) Math.ceil((double) flightCells.length / FLIGHT_COLUMN_COUNT); i < maxRow; i++) {
            TableRow tableRow = new TableRow(this);
            for (int column = 0; column < FLIGHT_COLUMN_COUNT && j < flightCells.length; column++, j = i * FLIGHT_COLUMN_COUNT + column) {
                DQFilterTableCellView cellView = new DQFilterTableCellView(this);
                DQData.DQFilter.DQFilterKeyTitle flightTrasmit = filter.flightTransits.get(j);
                cellView.setText(flightTrasmit.title);
                // Compared with ==, so a cell starts selected only if it is the very object the
                // filter holds; otherwise no flight cell starts selected.
                cellView.setSelected(filter.getmFlightTransit() == flightTrasmit);
                cellView.setTag(j);
                cellView.setOnClickListener(flightOnClickListener);
                // 是否有上下左右分割线
                if (i == 0) {
                    cellView.setShowTopDivider(false);
                }
                if (i == maxRow - 1 || i * FLIGHT_COLUMN_COUNT + column + FLIGHT_COLUMN_COUNT > flightCells.length - 1) {
                    cellView.setShowBottomDivider(false);
                }
                if (column == 0) {
                    cellView.setShowLeftDivider(false);
                }
                if (column == FLIGHT_COLUMN_COUNT - 1 || j == flightCells.length - 1) {
                    cellView.setShowRightDivider(false);
                }
                tableRow.addView(cellView);
                flightCells[j] = cellView;
            }
            filter_flight_table.addView(tableRow);
        }
        // 初始化 行程天数
        TableLayout filter_days_table = (TableLayout) findViewById(R.id.filter_days_table);
        // Trip-day cells follow the same multi-select rules as travel time and hotel stars.
        daysCells = new DQFilterTableCellView[filter.travelDays.size()];
        View.OnClickListener daysOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                if (index == 0) {
                    daysCells[0].setSelected(true);
                    for (int i = 1; i < daysCells.length; i++) {
                        daysCells[i].setSelected(false);
                    }
                } else {
                    daysCells[0].setSelected(false);
                    v.setSelected(!v.isSelected());
                    boolean anyOtherSelected = false, allOthersSelected = true;
                    for (int i = 1; i < daysCells.length; i++) {
                        anyOtherSelected = anyOtherSelected | daysCells[i].isSelected();
                        allOthersSelected = allOthersSelected & daysCells[i].isSelected();
                    }
                    if (!anyOtherSelected || allOthersSelected) {
                        onClick(daysCells[0]);
                    }
                }
                TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "行程天数");
            }
        };
        for (int i = 0, j = 0, maxRow = (int) Math.ceil((double) daysCells.length / DAYS_COLUMN_COUNT); i < maxRow; i++) {
            TableRow tableRow = new TableRow(this);
            for (int column = 0; column < DAYS_COLUMN_COUNT && j < daysCells.length; column++, j = i * DAYS_COLUMN_COUNT + column) {
                DQFilterTableCellView cellView = new DQFilterTableCellView(this);
                DQData.DQFilter.DQFilterKeyTitle days = filter.travelDays.get(j);
                cellView.setText(days.title);
                cellView.setSelected(filter.getmTravelDays().contains(days));
                cellView.setTag(j);
                cellView.setOnClickListener(daysOnClickListener);
                // 是否有上下左右分割线
                if (i == 0) {
                    cellView.setShowTopDivider(false);
                }
                if (i == maxRow - 1 || i * DAYS_COLUMN_COUNT + column + DAYS_COLUMN_COUNT > daysCells.length - 1) {
                    cellView.setShowBottomDivider(false);
                }
                if (column == 0) {
                    cellView.setShowLeftDivider(false);
                }
                if (column == DAYS_COLUMN_COUNT - 1 || j == daysCells.length - 1) {
                    cellView.setShowRightDivider(false);
                }
                tableRow.addView(cellView);
                daysCells[j] = cellView;
            }
            filter_days_table.addView(tableRow);
        }
        // 商品搜索
        filter_search_et = (EditText) findViewById(R.id.filter_search_et);
        filter_search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same lookup as confirm with text; other
                // actions are left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish here, from confirm or from a successful search, closes with the down-up
        // transition.
        overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
    }

    /**
     * 进度 0~100 映射到预算 1000~20000，以 1000 为单位
     */
    private int seekBarProgress2Budget(int progress) {
        // Integer division truncates before scaling. Progress 50 gives 50 * 19 / 100 = 9, so 9000
        // + 1000 = 10000; progress 0 gives 1000 and 100 gives 20000.
        return progress * 19 / 100 * 1000 + 1000;
    }

    private int budget2SeekBarProgress(int budget) {
        // The inverse of the mapping above, rounded up so the round trip keeps its value. 10000
        // gives 9 * 100 / 19.0 = 47.4, rounded up to 48, and 48 maps back to 10000. Budgets
        // between steps are truncated first.
        return (int) Math.ceil(((budget - 1000) / 1000 * 100 / 19.0));
    }

    private void doSearch() {
        // Empty text only shows a toast; no request is made.
        if (TextUtils.isEmpty(filter_search_et.getEditableText())) {
            Toast.makeText(dqApplication, "请输入有效搜索内容！", Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<String, Void, String>() {
                @Override
                protected void onPreExecute() {
                    getDQProgressDialog().show();
                }

                @Override
                protected String doInBackground(String... params) {
                    String productId = null;
                    // The trimmed search text arrives as params[0] and is appended to the
                    // status-check path; a null response leaves the result null.
                    String jsonS = TCNetUtil.httpGet2String("http://b2b.example//duoqu/v4.0/checkprodstatus/" + params[0], null, false);
                    if (jsonS != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonS);
                            // The id is kept only when errcode is 0 and exist is true. A missing
                            // key or malformed JSON throws JSONException, which is caught, so the
                            // result stays null.
                            if (jsonObject.getInt("errcode") == 0 && jsonObject.getBoolean("exist")) {
                                productId = params[0];
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return productId;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Dismissed on every outcome, since onPreExecute always showed it.
                    getDQProgressDialog().dismiss();
                    if (result != null) {
                        // The confirmed id is placed into the detail page URL, and this screen
                        // closes without saving the filter.
                        startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra("WEBVIEW_URL", String.format("http://b2b.example/duoqu/v4.0/productdetail?id=%1$s", result)));
                        finish();
                    } else {
                        // A null result covers network failure, bad JSON and non-existent products
                        // alike.
                        new AlertDialog.Builder(DQFilterActivity.this).setMessage("您输入的编号不正确，请重新输入").setPositiveButton("知道了", null).show();
                    }
                }
            }.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, filter_search_et.getEditableText().toString().trim());
        }
        // Logged on every call, including the empty-text case that only shows a toast.
        TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "筛选", "商品搜索");
    }
}
