/*
 * Holds an action name, its query, optional named parameters and a mutable standard-query flag.
 */
package com.obderel.memorydata.sdk.entity.search

data class BertQUAction(
    val actionName:String,
    val query:String,
    val inputParams:Map<String,ParamItem>?,
    var isStandardQuery:Boolean,
)
