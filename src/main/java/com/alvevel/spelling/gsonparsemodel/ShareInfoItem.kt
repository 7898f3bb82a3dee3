/*
 * Plain holder of one share target's address, URL, title, description and logo.
 */
package com.alvevel.spelling.gsonparsemodel

class ShareInfoItem(var shareaddr: String?, var shareurl: String?, var title: String?, var desc: String?, var logo: String?) {

}
