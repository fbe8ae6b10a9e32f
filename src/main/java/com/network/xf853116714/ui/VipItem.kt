/*
 * Holds one membership plan's values, filled through its setters and read by VipAdapter for
 * display. typeindex, id and level have setters but no getters, so nothing can read them back out.
 * Prices are whole integers, shown exactly as stored.
 */
package com.network.xf853116714.ui

/**
 * Java-style accessors because VipActivity calls them by those names. insale_left and sale_time
 * are in hundredths of a second.
 */
class VipItem {
    private var typeindex: Int = 0
    private var id: Int = 0
    private var apiurl: String = ""
    private var enable: Int = 0
    private var enable_desc: String = ""
    private var level: Int = 0
    private var name: String = ""
    /**
     * Only the value 1 turns on the promo label in VipAdapter.
     */
    private var isprom: Int = 0
    private var insale: Int = 0
    /**
     * Time left on the promotion, so 6000 means one minute.
     */
    private var insale_left: Int = 0
    private var sale_time: Int = 0
    /**
     * Shown as ¥ followed by this number; old_price appears only when it is above 0.
     */
    private var sale_price: Int = 0
    private var old_price: Int = 0
    private var mid_desc: String = ""
    private var right_desc: String = ""
    private var insale_desc: String = ""

    fun setTypeindex(v: Int) { typeindex = v }
    fun setId(v: Int) { id = v }
    fun getApiurl(): String = apiurl
    fun setApiurl(v: String) { apiurl = v }
    fun getEnable(): Int = enable
    fun setEnable(v: Int) { enable = v }
    fun getEnable_desc(): String = enable_desc
    fun setEnable_desc(v: String) { enable_desc = v }
    fun setLevel(v: Int) { level = v }
    fun getName(): String = name
    fun setName(v: String) { name = v }
    fun getIsprom(): Int = isprom
    fun setIsprom(v: Int) { isprom = v }
    fun getInsale(): Int = insale
    fun setInsale(v: Int) { insale = v }
    fun getInsale_left(): Int = insale_left
    fun setInsale_left(v: Int) { insale_left = v }
    fun getSale_time(): Int = sale_time
    fun setSale_time(v: Int) { sale_time = v }
    fun getSale_price(): Int = sale_price
    fun setSale_price(v: Int) { sale_price = v }
    fun getOld_price(): Int = old_price
    fun setOld_price(v: Int) { old_price = v }
    fun getMid_desc(): String = mid_desc
    fun setMid_desc(v: String) { mid_desc = v }
    fun getRight_desc(): String = right_desc
    fun setRight_desc(v: String) { right_desc = v }
    fun getInsale_desc(): String = insale_desc
    fun setInsale_desc(v: String) { insale_desc = v }
}
