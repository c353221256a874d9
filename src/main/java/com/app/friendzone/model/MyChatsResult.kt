/*
 * Wraps a message string and a list of MyChats records.
 */
package com.app.friendzone.model

class MyChatsResult (val message:String,val data:ArrayList<MyChats>){
}
