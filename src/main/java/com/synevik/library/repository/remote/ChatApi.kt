/*
 * Retrofit interface over the chat server's REST endpoints; Retrofit builds the implementation.
 * Every call is a suspend function that throws HttpException on a non-success status, which
 * MessagesSender's 413 check relies on. createCustomer yields the Customer whose token
 * SecureRepository keeps. sendMessage and sendFile are the two calls MessagesSender runs one at a
 * time.
 */
package com.synevik.library.repository.remote

import app.models.chat.ChatStateModel
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.customer.Customer
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.remote.settings.Settings
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The chat server's REST API. Everything but [createCustomer] needs the customer's token. */
interface ChatApi {

    class CustomerBody(val device: String? = null, val name: String?, val email: String?, val phone: String?)
    class UnreadCount(val count: Int)
    class MessagesResponse(val messages: List<NMessage>?, val isLastPage: Boolean)
    class SendMessageBody(val uuid: String, val text: String?)
    /**
     * MessagesSender treats a chat in the reply to a send for chat -1 as a newly created chat.
     */
    class SendResponse(val message: NMessage, val chat: NChatData?)
    class RateBody(val rating: Int)
    class LinkClickBody(val source: String?, val position: Int?)

    @POST("customers")
    suspend fun createCustomer(@Body body: CustomerBody): Customer

    @PUT("customers/me")
    suspend fun updateCustomer(@Body body: CustomerBody): Customer

    @GET("settings")
    suspend fun settings(): Settings

    @GET("agents")
    suspend fun agents(): List<ChatStateModel>

    @GET("chats/unread")
    suspend fun unreadChats(): UnreadCount

    @GET("chats/{id}")
    suspend fun chat(@Path("id") chatId: Int): NChatData

    /**
     * Pages are requested by number and size; isLastPage tells the caller when to stop.
     */
    @GET("chats/{id}/messages")
    suspend fun messages(@Path("id") chatId: Int, @Query("page") page: Int, @Query("count") count: Int): MessagesResponse

    @POST("chats/{id}/messages")
    suspend fun sendMessage(@Path("id") chatId: Int, @Body body: SendMessageBody): SendResponse

    /**
     * The uuid goes as its own text/plain part beside the file, so the reply can be matched to the
     * pending message by uuid.
     */
    @Multipart
    @POST("chats/{id}/files")
    suspend fun sendFile(@Path("id") chatId: Int, @Part("uuid") uuid: RequestBody, @Part file: MultipartBody.Part): SendResponse

    @POST("chats/{id}/read")
    suspend fun readChat(@Path("id") chatId: Int)

    @POST("chats/{id}/rate")
    suspend fun rateChat(@Path("id") chatId: Int, @Body body: RateBody): NChatData

    /**
     * Ending and rating both return the chat's updated state.
     */
    @POST("chats/{id}/end")
    suspend fun endChat(@Path("id") chatId: Int): NChatData

    @POST("chats/{id}/links")
    suspend fun trackLink(@Path("id") chatId: Int, @Body body: LinkClickBody)
}
