/*
 * Named group of product items with a group index, ids and type codes; every field is nullable and
 * starts null.
 */
package com.alvevel.spelling.gsonparsemodel

class ParsedProductItem {
    var courselist: ArrayList<ProductItem>? = null
    var name: String? = null
    var groupindex : Int? = null
    var groupconfid : Long? = null
    var groupname : String? = null
    var grouptype : Long? = null
    var apptype : Long? = null
}
