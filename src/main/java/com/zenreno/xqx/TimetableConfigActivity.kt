/*
 * Lets the user pick one timetable while a home-screen widget is being configured. onCreate reads
 * the widget id from the launching intent and loads the timetable list from a JSON string in the
 * "<package>.widgetdata" preferences. It shows the list through TableAdapter, whose tap callback
 * writes the chosen id into selectedTableId. Confirm stores that id under a per-widget key in
 * "WidgetConfig", asks the matching provider to redraw, and returns RESULT_OK with the widget id.
 * Cancel, or any early exit, leaves the RESULT_CANCELED set at the start of onCreate.
 */
package com.zenreno.xqx

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray

import widget.WidgetIds
import widget.WidgetLayouts

/**
 * 课程表小组件配置页面
 * 允许用户在添加小组件时选择要显示的课程表
 */
class TimetableConfigActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra. The preference key and the result
     * intent both use it.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Null means confirm does nothing. loadTables always adds at least one entry and selects the
     * first, so it is non-null once onCreate gets past the id check.
     */
    private var selectedTableId: String? = null
    private var adapter: TableAdapter? = null

    // 存储课程表信息的数据类
    data class TimetableInfo(val id: String, val name: String)

    // 存储从 SharedPreferences 中解析出的课程表列表
    private val tables = mutableListOf<TimetableInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WidgetLayouts.timetableConfig)

        // 默认设置为取消状态
        setResult(RESULT_CANCELED)

        // 获取启动该 Activity 的 Intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        /**
         * Without a widget id there is nothing to configure, so the activity closes with the
         * cancelled result already set.
         */
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // 加载课程表数据
        loadTables()

        val recyclerView = findViewById<RecyclerView>(WidgetIds.tableList)
        recyclerView.layoutManager = LinearLayoutManager(this)

        /**
         * The callback only records the id. Adapter position 0 is checked at first, which matches
         * loadTables preselecting tables[0].
         */
        adapter = TableAdapter(tables) { tableId ->
            selectedTableId = tableId
        }
        recyclerView.adapter = adapter

        findViewById<Button>(WidgetIds.cancelButton).setOnClickListener { finish() }
        findViewById<Button>(WidgetIds.confirmButton).setOnClickListener { onConfirmClick() }
    }

    /**
     * 从SharedPreferences加载课程表列表
     * 数据格式: 键 "tableList" 的值为 [{"id": "xxx", "name": "xxx"}, ...]
     */
    private fun loadTables() {
        val widgetDataPrefs = getSharedPreferences("${packageName}.widgetdata", Context.MODE_PRIVATE)
        val json = widgetDataPrefs.getString("tableList", null)

        // 清空现有数据
        tables.clear()

        // 如果 SharedPreferences 中没有 JSON，则返回
        if (json == null) {
            // 如果没有数据，添加一个默认课程表
            tables.add(TimetableInfo("default", "默认课程表"))
            // The key is missing entirely, so the single default entry is the only choice.
            selectedTableId = tables[0].id
            return
        }

        try {
            // A value that is not a JSON array throws, which leaves tables empty so the default
            // entry is added below.
            val tableListArray = JSONArray(json)

            if (tableListArray != null) {
                // 获取列表中的课程表数量
                val tableCount = tableListArray.length()
                // 遍历并解析每个课程表的 id 和 name
                for (i in 0 until tableCount) {
                    // A non-object element throws here and ends the loop. Entries parsed before it
                    // are kept, and if none were parsed, the default is added below.
                    val item = tableListArray.getJSONObject(i)
                    // A missing id falls back to "default", so several entries can share that id.
                    val id = item.optString("id", "default")
                    val name = item.optString("name", "未命名")
                    tables.add(TimetableInfo(id, name))
                }
            }
        } catch (e: Exception) {
            // The error is only logged, and loading continues with whatever was parsed.
            e.printStackTrace()
        }

        // 如果没有课程表，添加默认课程表
        if (tables.isEmpty()) {
            tables.add(TimetableInfo("default", "默认课程表"))
        }

        // 默认选中第一个
        if (tables.isNotEmpty()) {
            // Preselects the first entry so an immediate confirm saves it.
            selectedTableId = tables[0].id
        }
    }

    /**
     * 保存用户选择的课程表ID
     */
    private fun saveTableId(tableId: String) {
        val prefs = getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE)
        // For widget 42 the key is "widget_42_tableId". apply writes asynchronously, and
        // updateWidget runs right after this call.
        prefs.edit().putString("widget_${appWidgetId}_tableId", tableId).apply()
    }

    private fun onConfirmClick() {
        // Confirm acts only when an id is selected. Otherwise the screen stays open.
        selectedTableId?.let { tableId ->
            saveTableId(tableId)

            // 更新小组件显示
            updateWidget()

            // 返回结果给系统（成功）
            setResultAndFinish()
        }
    }

    private fun setResultAndFinish() {
        val resultValue = Intent()
        // The result intent must carry the same widget id that was received.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // 🔥 检查 Activity 的 Intent Action
        val action = intent?.action

        // Any action containing "WeekView" routes to the week-view provider. A null or other
        // action goes to the timetable provider.
        when {
            // 情况1：周视图配置（最高优先级）
            action != null && action.contains("WeekView") -> {
                // 更新周视图
                WeekViewWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)
            }

            else -> {
                // 默认：课程表小组件
                TimetableWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * 课程表列表适配器
     */
    inner class TableAdapter(
        private val items: List<TimetableInfo>,
        private val onSelect: (String) -> Unit
    ) : RecyclerView.Adapter<TableAdapter.TableViewHolder>() {

        /**
         * Index of the checked row, starting at 0 to match the preselected first table.
         */
        private var selectedPosition = 0

        inner class TableViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val radioButton: RadioButton = view.findViewById(WidgetIds.radioButton)
            val titleView: TextView = view.findViewById(WidgetIds.tableName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
            // 将布局文件转换成 View
            val view = LayoutInflater.from(parent.context)
                .inflate(WidgetLayouts.tableItem, parent, false)
            return TableViewHolder(view)
        }

        override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
            val item = items[position]
            holder.titleView.text = item.name
            // Exactly one row shows as checked, because rows are rebound whenever selectedPosition
            // changes.
            holder.radioButton.isChecked = position == selectedPosition

            // Rebinding both the old and the new row moves the check mark. Tapping the
            // already-selected row just rebinds it and reports its id again.
            holder.itemView.setOnClickListener {
                val previousPosition = selectedPosition
                selectedPosition = position
                notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)
                onSelect(item.id)
            }

            holder.radioButton.setOnClickListener {
                // Forwarding to the row makes a tap on the radio button run the same selection
                // logic as a tap on the row.
                holder.itemView.performClick()
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
