/*
 * Shows a tabbed chooser of server groups and their entries, drawn in code over the activity's
 * layout, and saves the user's pick before switching to it. head_layout reads the "api_lines" JSON
 * from shared preferences into lines, with one empty LineAdapter per line at the same index, and
 * draws one tab per line over a rounded track with a sliding indicator. selectedItem shows a
 * line's loaded adapter or, when that adapter is empty, runs NodeListTask on a worker thread to
 * fetch that line's groups and flatten them into rows. Tapping a row expands or collapses a group,
 * prompts for login or upgrade, or saves the area ids and runs SwitchNodeTask, which switches and
 * closes the screen. A transparent overlay with a spinning icon blocks touches while either task
 * runs.
 */
package com.network.xf853116714.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.network.xf853116714.R

import java.util.concurrent.Executors

import org.jetbrains.anko.withAlpha
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LineActivity : BaseActivity() {
    /**
     * Parallel lists: lines[i] and lineAdapters[i] describe the same tab, and NodeListTask,
     * setAdapter and selectedItem all index both by that tab number.
     */
    lateinit var lines: ArrayList<Line>
    lateinit var lineAdapters: ArrayList<LineAdapter>
    private lateinit var nodeList: ListView
    /**
     * Tab size in dp, set in head_layout (110 by 40) and reused by list_layout and selectedItem,
     * so head_layout must run before them.
     */
    private var segWidth: Float = 0f
    private var segHeight: Float = 0f

    private lateinit var head_bg: FrameLayout
    private lateinit var lineTip: TextView
    private lateinit var indicator: TextView
    /**
     * Index of the tab last chosen in selectedItem; NodeListTask reads it on its worker thread to
     * decide which line to fetch.
     */
    var selectIndex: Int = 0
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var objectAnimator: ObjectAnimator

    /**
     * Reads a string from the app's private preferences file and gives "" when the key is absent;
     * head_layout treats that empty default as no lines.
     */
    fun getLocalKV(context: Context, key: String): String {
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val value = pref.getString(key, "")
        return value
    }

    /**
     * commit writes synchronously, so the saved value is stored before the caller goes on, e.g.
     * before SwitchNodeTask starts.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
        pref.putString(key, value)
        pref.commit()
    }

    fun head_layout() {
        // Width in dp: pixels divided by density, e.g. 1080 px at density 3 gives 360 dp; each
        // applyDimension call below turns dp sums back into pixels.
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels

        val scale = resources.displayMetrics.density
        // Status bar height is converted to dp so it can be added to other dp offsets before the
        // single conversion back to pixels.
        var statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density

        segWidth = 110f
        segHeight = 40f

        window.decorView.setBackgroundColor(Color.parseColor("#FFFFFF"))

        head_bg = FrameLayout(this)
        val headParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headParams.gravity = Gravity.LEFT
        headParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusBarHeight, resources.displayMetrics).toInt()
        headParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        // The header is segHeight + 28 = 68 dp tall, room for the 40 dp track placed 14 dp from
        // its top.
        headParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight + 28), resources.displayMetrics).toInt()
        addContentView(head_bg, headParams)

        var btn_back = ImageView(this)
        btn_back.setImageResource(R.drawable.back)
        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val backParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        backParams.gravity = Gravity.LEFT
        backParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (statusBarHeight + 16), resources.displayMetrics).toInt()
        backParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        backParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        backParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        addContentView(btn_back, backParams)

        // Both lists are rebuilt from scratch and kept the same length: one adapter is added for
        // each line parsed.
        lines = ArrayList<Line>(0)
        lineAdapters = ArrayList<LineAdapter>(0)

        var api_lines_str = getLocalKV(this, "api_lines")
        // An empty stored string means no lines, leaving both lists empty and list_count at 0.
        val array = if (api_lines_str != "") {
            JSONArray(api_lines_str)
        } else {
            null
        }

        var list_count = 0
        if (array != null && array.length() > 0) {
            list_count = array.length()
            for (i in 0..(array.length() - 1)) {
                // Each element is turned back into text and parsed as an object, so every element
                // must be a JSON object; absent fields keep Line's defaults.
                val jsonObj = JSONObject(array.get(i).toString())
                val line = Line()
                if (jsonObj.has("key")) {
                    line.name = jsonObj.get("key").toString()
                }
                if (jsonObj.has("value")) {
                    line.action = jsonObj.get("value").toString()
                }
                if (jsonObj.has("desc")) {
                    line.desc = jsonObj.get("desc").toString()
                }
                lines.add(line)
                // typeIndex records the tab this adapter belongs to; its list starts empty, which
                // selectedItem reads as not yet fetched.
                var adapter = LineAdapter(this)
                adapter.list = ArrayList<LineItem>(0)
                adapter.typeIndex = i
                lineAdapters.add(adapter)
            }
        }

        var track = TextView(this)
        track.setTextColor(Color.rgb(255, 255, 255))
        track.setGravity(Gravity.CENTER)
        val trackParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        trackParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
        // Centres the track: on a 360 dp screen with 3 lines the track is 330 dp wide and starts
        // at (360 - 330) / 2 = 15 dp. With no lines it is 0 dp wide at half the screen width.
        trackParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((screenWidth - segWidth * list_count) * 0.5).toFloat(), resources.displayMetrics).toInt()
        trackParams.gravity = Gravity.LEFT
        trackParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segWidth * list_count), resources.displayMetrics).toInt()
        trackParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        val trackBg = GradientDrawable()
        trackBg.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight * 0.4).toFloat(), resources.displayMetrics).toInt().toFloat())
        trackBg.setColor(Color.parseColor("#015db4").withAlpha(20))
        trackBg.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(51))
        track.setBackground(trackBg)
        head_bg.addView(track, trackParams)

        indicator = TextView(this)
        indicator.setTextColor(Color.rgb(255, 255, 255))
        indicator.setGravity(Gravity.CENTER)
        val indicatorParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        indicatorParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        // The indicator sits 2 dp inside the first segment on each side (17 dp left, 106 by 36 dp,
        // 16 dp down in the example above) and is later moved only through translationX.
        indicatorParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (((screenWidth - segWidth * list_count) * 0.5) + 2).toFloat(), resources.displayMetrics).toInt()
        indicatorParams.gravity = Gravity.LEFT
        indicatorParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segWidth - 4), resources.displayMetrics).toInt()
        indicatorParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight - 4), resources.displayMetrics).toInt()
        indicator.setBackgroundResource(R.drawable.tab_active)
        head_bg.addView(indicator, indicatorParams)

        lineTip = TextView(this)
        // Placeholder tip; selectedItem replaces it with the chosen line's desc.
        lineTip.setText("开通黄金会员，无广告，不限时长，专属线路")
        lineTip.setTextColor(Color.parseColor("#FFFFFF").withAlpha(200))
        lineTip.setGravity(Gravity.CENTER)
        val tipParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The tip sits under the header's track, status bar + 40 + 20 dp from the top of the
        // content.
        tipParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (statusBarHeight + segHeight + 20), resources.displayMetrics).toInt()
        tipParams.gravity = Gravity.LEFT
        tipParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth), resources.displayMetrics).toInt()
        tipParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (20f), resources.displayMetrics).toInt()
        addContentView(lineTip, tipParams)

        // Tabs are added after the track and indicator, so they draw on top and take the taps; tab
        // i starts segWidth * i right of the track's edge, e.g. 15 + 220 = 235 dp for i = 2.
        for (i in 0..(lines.size - 1)) {
            var tab = TextView(this)
            tab.setText(lines[i].name)
            tab.setTextColor(Color.rgb(255, 255, 255))
            tab.setGravity(Gravity.CENTER)
            tab.setTextSize(15f)
            val tabParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tabParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
            tabParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (((screenWidth - segWidth * list_count) * 0.5) + segWidth * i).toFloat(), resources.displayMetrics).toInt()
            tabParams.gravity = Gravity.LEFT
            tabParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth, resources.displayMetrics).toInt()
            tabParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
            tab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // i is captured per tab, so each tab selects its own line.
                    selectedItem(i)
                }
            })
            head_bg.addView(tab, tabParams)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both prompts in list_layout start their screens with 10087, so returning from the login
        // or the VIP screen lands here.
        if (requestCode == 10087) {
            // The reload appends to the line's adapter, so its old rows go first; the other lines'
            // rows were made for the user before the login or upgrade, so they are fetched again too.
            lineAdapters.forEach { it.list.clear(); it.notifyDataSetChanged() }
            showLoading()
            NodeListTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
        }
    }

    fun list_layout() {
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        var statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density

        nodeList = ListView(this)
        nodeList.setFooterDividersEnabled(true)
        nodeList.setDividerHeight(0);
        val listParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The list starts 80 dp below the status bar, 20 dp under the tip.
        listParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (statusBarHeight + segHeight + 40f), resources.displayMetrics).toInt()
        listParams.gravity = Gravity.LEFT
        listParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth), resources.displayMetrics).toInt()
        listParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight - segHeight - 40f - 20), resources.displayMetrics).toInt()
        addContentView(nodeList, listParams)

        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Rows are LineItem entries built by NodeListTask: group rows with childs, or
                // selectable entries with empty childs.
                val item = nodeList.getItemAtPosition(position) as LineItem

                // Login is checked first, so even expanding or collapsing a group needs a
                // logged-in user; the prompt text is the tapped item's enable_desc.
                if (!CommUrlApi.isLogin(this@LineActivity)) {
                    CommUrlApi.build_alert(this@LineActivity, item.enable_desc, "以后再说", "立即登录", {

                    }, {
                        val intent = Intent(this@LineActivity, LoginActivity::class.java)
                        this@LineActivity.startActivityForResult(intent, 10087)
                    })
                } else {
                    // An item with no childs is a selectable entry. A group whose data array was
                    // empty also lands here, and since NodeListTask sets every group's enable to 0
                    // it always gets the upgrade prompt.
                    if (item.childs.isEmpty()) {
                        if (item.enable == 0) {
                            CommUrlApi.build_alert(this@LineActivity, item.enable_desc, "以后再说", "升级VIP", {

                            }, {
                                val intent = Intent(this@LineActivity, VipActivity::class.java)
                                this@LineActivity.startActivityForResult(intent, 10087)
                            })
                        } else {
                            // The choice is stored as strings before the switch starts: area_id is
                            // the entry's id and country_id its group's cid.
                            setLocalKV(this@LineActivity, "area_id", item.id.toString())
                            setLocalKV(this@LineActivity, "area_name", item.name)
                            setLocalKV(this@LineActivity, "country_id", item.cid.toString())

                            showLoading()
                            SwitchNodeTask().executeOnExecutor(Executors.newCachedThreadPool(), this@LineActivity)
                        }
                    } else {
                        // state records whether the group's children are in the adapter: 0
                        // collapsed, 1 expanded.
                        if (item.state == 0) {
                            val adapter = nodeList.adapter as LineAdapter
                            item.state = 1
                            // Children are passed the positions right after the group row, in
                            // order: a group at position 3 with two children gives positions 4 and
                            // 5.
                            for(i in 0..item.childs.size-1) {
                                adapter.addData(position + i + 1, item.childs.get(i))
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            val adapter = nodeList.adapter as LineAdapter
                            item.state = 0
                            // Children carry their group's cid, set by NodeListTask, and that cid
                            // is the key passed here to remove them.
                            adapter.delData(item.cid)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches the node for the choice saved in preferences, then switches to it and closes the
     * screen.
     */
    class SwitchNodeTask() : AsyncTask<Context, Void, String>() {
        lateinit var _this: LineActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {
        }

        fun getNode(context: Context): String {
            return CommUrlApi.getNode(context)
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast means only a LineActivity may be passed in; onPostExecute uses it to hide
            // the overlay and finish.
            _this = context as LineActivity
            return getNode(context)
        }

        override fun onPostExecute(result: String) {
            _this.hideLoading()

            // An empty result only hides the overlay and leaves the screen open; any other text is
            // handed to switchNode before finishing.
            if (result.length > 0) {
                CommUrlApi.switchNode(context, result)
                _this.finish()
            }
        }
    }

    /**
     * Fetches one line's groups on a worker thread and flattens them into rows for that line's
     * adapter.
     */
    class NodeListTask() : AsyncTask<Context, Void, String>() {
        lateinit var _this: LineActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        /**
         * Fixed when the fetch starts, so rows reach the adapter that was asked for even if
         * selectIndex changes while loading.
         */
        var index = 0
        var rows = ArrayList<LineItem>(0)

        override fun onPreExecute() {
        }

        fun getLocalKV(context: Context, key: String): String {
            val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
            val value = pref.getString(key, "")
            return value
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val pref = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
            pref.putString(key, value)
            pref.commit()
        }

        fun getNodeList(context: Context): String {
            // Items are fetched for the line at selectIndex and collected in rows, which
            // onPostExecute appends to that line's adapter on the main thread.
            index = _this.selectIndex
            var nodeList = CommUrlApi.getNodeList(context,_this.lines[index].action)

            // An empty response skips parsing and leaves rows empty; text that is not a JSON
            // object returns "" early.
            if (nodeList.length > 0) {
                try {
                    jsonObj = JSONObject(nodeList)
                } catch (e: JSONException) {
                    //拿不到数据的时候
                    e.printStackTrace()
                    return ""
                }
                Log.e("TAG", "getNodeList...")
                // Only a non-empty res is read, and it must be a JSON array of group objects.
                if (jsonObj.has("res") && jsonObj.get("res").toString() != "") {
                    var array = jsonObj.get("res") as JSONArray
                    Log.e("TAG", "getNodeList...res" + array.length())

                    for (i in 0..(array.length() - 1)) {
                        //某个线路
                        val obj = array.get(i) as JSONObject

                        var item = LineItem()
                        if (obj.has("cid")) {
                            // Numbers are read as text and parsed, so both numeric strings and
                            // JSON numbers are accepted.
                            item.cid = Integer.parseInt(obj.get("cid").toString())
                        }
                        if (obj.has("cname")) {
                            item.name = obj.get("cname").toString()
                        }
                        if (obj.has("open")) {
                            item.open = Integer.parseInt(obj.get("open").toString())
                        }

                        item.state = 0
                        item.enable = 0
                        // Groups start collapsed and disabled; only their children carry an enable
                        // flag from the response.
                        item.childs = ArrayList<LineItem>(0)

                        // Every group must have a data array of entry objects.
                        val array_child = obj.get("data") as JSONArray
                        for (j in 0..(array_child.length() - 1)) {
                            val obj_child = array_child.get(j) as JSONObject
                            var item_child = LineItem()
                            if (obj_child.has("id")) {
                                item_child.id = Integer.parseInt(obj_child.get("id").toString())
                            }
                            // Each child inherits its group's cid (also stored as region) and open
                            // value, which is how collapsing finds the children again.
                            item_child.cid = item.cid
                            item_child.region = item.cid
                            item_child.open = item.open
                            if (obj_child.has("name")) {
                                item_child.name = obj_child.get("name").toString()
                            }
                            if (obj_child.has("enable")) {
                                item_child.enable = Integer.parseInt(obj_child.get("enable").toString())
                            }
                            if (obj_child.has("enable_desc")) {
                                item_child.enable_desc = obj_child.get("enable_desc").toString()
                            }
                            item_child.state = 0
                            item_child.childs = ArrayList<LineItem>(0)

                            item.childs.add(item_child)
                        }


                        // A group's id is its cid.
                        item.id = Integer.parseInt(obj.get("cid").toString())

                        Log.e("TAG", "node..." + i.toString())

                        // open decides how the group appears: 1 adds the group expanded (state 1)
                        // followed by its children, 2 adds only the children with no group row,
                        // any other value adds just the collapsed group. A group with 3 children
                        // thus adds 4, 3 or 1 rows.
                        if (item.open == 1) {
                            item.open = 1
                            item.state = 1
                            rows.add(item)
                            for (j in 0..(item.childs.size - 1)) {
                                rows.add(item.childs[j])
                            }
                        } else {
                            if (item.open == 2) {
                                for (j in 0..(item.childs.size - 1)) {
                                    rows.add(item.childs[j])
                                }
                            } else {
                                rows.add(item)
                            }
                        }


                    }
                }
            }
            // The raw response is returned; onPostExecute does not use it and relies on rows
            // instead.
            return nodeList
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LineActivity
            return getNodeList(context)
        }

        override fun onPostExecute(result: String) {
            // The fetched line's adapter gets its rows here, then the list is shown with the
            // adapter of the current selection.
            _this.lineAdapters[index].list.addAll(rows)
            _this.setAdapter(_this.selectIndex)
            _this.hideLoading()
        }
    }

    fun loading_layout() {
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        // Fully transparent but clickable and full screen, so while visible it swallows taps on
        // the tabs and list without dimming them.
        loading_node_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)

        val overlayParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlayParams.gravity = Gravity.CENTER
        addContentView(loading_node_bg, overlayParams)

        var bg = FrameLayout(this)
        val boxParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The box is sized from screen width: on a 360 dp screen it is 82.8 by 90 dp, with a 43.2
        // dp icon raised 10.8 dp and the label lowered 27 dp from centre.
        boxParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.23).toFloat(), resources.displayMetrics).toInt()
        boxParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.25).toFloat(), resources.displayMetrics).toInt()
        boxParams.gravity = Gravity.CENTER
        val boxBg = GradientDrawable()
        boxBg.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat())
        boxBg.setColor(Color.parseColor("#80000000"))
        bg.setBackground(boxBg)
        loading_node_bg.addView(bg, boxParams)

        var imgView = ImageView(this)
        imgView.setImageResource(R.drawable.loading)
        //创建一个执行动画的对象
        //参数1：动画的对象，参数2:动画的类型，参数3，4:开始角度，结束角度
        objectAnimator = ObjectAnimator.ofFloat(imgView, "rotation", 0f, 360f)
        //指定动画执行时间
        objectAnimator.duration = 5000
        //无限循环
        objectAnimator.repeatCount = ObjectAnimator.INFINITE
        //执行动画
        objectAnimator.start()

        val iconParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        iconParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (-screenWidth * 0.03).toFloat(), resources.displayMetrics).toInt()
        iconParams.gravity = Gravity.CENTER
        iconParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.12).toFloat(), resources.displayMetrics).toInt()
        iconParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.12).toFloat(), resources.displayMetrics).toInt()
        bg.addView(imgView, iconParams)

        var label = TextView(this)
        label.setText("载入中...")
        label.setTextColor(Color.rgb(255, 255, 255))
        // Text size in sp scales with screen height, e.g. a 640 dp tall screen gives 9.6.
        label.setTextSize((screenHeight * 0.015).toFloat())
        label.setGravity(Gravity.CENTER)
        val labelParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        labelParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.075).toFloat(), resources.displayMetrics).toInt()
        labelParams.gravity = Gravity.CENTER
        labelParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.25).toFloat(), resources.displayMetrics).toInt()
        labelParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        bg.addView(label, labelParams)
    }

    /**
     * Only visibility changes; the spinner keeps rotating whether the overlay is shown or not.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Out-of-range indexes are ignored, leaving the current adapter in place.
     */
    fun setAdapter(index: Int) {
        if (lineAdapters.size > index) {
            nodeList.adapter = lineAdapters[index]
            Log.e("TAG", "setAdapter..." + nodeList.adapter.count.toString())
            lineAdapters[index].notifyDataSetChanged()
        }
    }

    /**
     * Moves the indicator, updates the tip and shows the line's rows, fetching them first when its
     * adapter is empty. With no lines the early return means no tab is selected and nothing is
     * fetched.
     */
    fun selectedItem(index: Int) {
        if (lines.size <= index) {
            return
        }
        lineTip.setText(lines[index].desc)
        // translationX animates from its current value to index * segWidth in pixels, e.g. 220 dp
        // for index 2, over 200 ms, so the indicator lines up with the chosen tab.
        var animator = ObjectAnimator.ofFloat(this.indicator, "translationX", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0 + index * segWidth, resources.displayMetrics)).setDuration(200)
        animator.start()
        // Set before the task starts, because NodeListTask reads selectIndex to choose the line to
        // fetch.
        selectIndex = index
        try {
            val adapter = lineAdapters[index]
            // An empty adapter counts as not loaded, so a line whose fetch produced no rows is
            // fetched again on every tap.
            if (adapter.getCount() > 0) {
                this.setAdapter(index)
            } else {
                showLoading()
                NodeListTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun showLines(line_str: String) {
    }

    /**
     * Order matters: head_layout fills lines, lineAdapters and segHeight used by list_layout,
     * loading_layout must create the overlay before selectedItem(0) may call showLoading, and the
     * overlay, added last, draws above the other views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(window)
        setContentView(R.layout.layout_line)

        head_layout()
        list_layout()
        loading_layout()

        selectedItem(0)

        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    override fun onDestroy() {
        // Stops the endless rotation started in loading_layout.
        objectAnimator.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // back navigation is disabled on this screen
    }
}
