/*
 * Holds an upload token together with the base URL and key of the uploaded file.
 */
package com.lorvovio.lib.user.service.bean

data class UpTokenInfo(val upToken:String,val baseUrl:String,val key:String){
    /**
     * Rebuilt on each read with no trailing-slash check: base "b" and key "k" give "b/k".
     */
    val fileUrl: String get() = "${baseUrl}/${key}"
}
