/*
 * Describes one product entry with nullable ids, status codes and links, and can turn itself into
 * a banner entry.
 */
package com.alvevel.spelling.gsonparsemodel

import com.alvevel.spelling.util.banner.BannerEntry

class ProductItem {
    var courseid: Long? = null
    var cover: String? = null
    var route: String? = null
    var id: Long? = null
    //子列表序号
    var courseindex: Int? = null
    //状态
    var coursestatus: Int? = null
    //内容类型
    var ct: Int? = null
    //子类型
    var ut: Int? = null
    //商品组id
    var groupconfid: Long? = null
    //购买状态
    var buystat: Int? = null

    /**
     * Always returns a new entry, never null: cover becomes the title, route the image URL, and
     * buystat the sort order only when it is set.
     */
    fun toImage(): BannerEntry? {
        val image = BannerEntry()
        buystat?.let { image.setSortOrder(buystat!!) }
        image.setTitle(cover)
        image.imageUrl = route
        return image
    }
}
