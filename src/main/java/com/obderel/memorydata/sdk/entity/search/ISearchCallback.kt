/*
 * Receives either a SearchResult or an error code with an optional message.
 */
package com.obderel.memorydata.sdk.entity.search

/**
 * description 搜索回调
 */
interface ISearchCallback{
    fun onSearchResult(result: SearchResult)
    fun onSearchError(errCode:Int,errMsg:String?)
}
