/*
 * Declares the workshop backend's endpoints as Retrofit suspend functions, grouped by resource:
 * auth, app updates, notifications, tasks, templates, calendar, users, vehicles, clients, workshop
 * settings, deposit receipts and workshop days. Paths are relative to the base URL set in
 * ApiClient, and each call passes through its interceptor, which adds the bearer header when a
 * token is stored. Functions declared without a return type yield Unit on a 2xx status, and
 * Retrofit throws for any other status.
 */
package com.renvivia.mobile.data.api

import com.renvivia.mobile.data.model.AppUpdateManifest
import com.renvivia.mobile.data.model.CalendarCapacity
import com.renvivia.mobile.data.model.CalendarDay
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.ClientCreate
import com.renvivia.mobile.data.model.ClientUpdate
import com.renvivia.mobile.data.model.DepositReceipt
import com.renvivia.mobile.data.model.DepositReceiptCreate
import com.renvivia.mobile.data.model.DepositReceiptEmailResult
import com.renvivia.mobile.data.model.DepositReceiptPhoto
import com.renvivia.mobile.data.model.NotificationSettings
import com.renvivia.mobile.data.model.NotificationSettingsUpdate
import com.renvivia.mobile.data.model.RefreshTokenRequest
import com.renvivia.mobile.data.model.TVAuthorizeRequest
import com.renvivia.mobile.data.model.TaskAssign
import com.renvivia.mobile.data.model.TaskCreate
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskNote
import com.renvivia.mobile.data.model.TaskNoteCreate
import com.renvivia.mobile.data.model.TaskPlanningUpdate
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.TaskTemplateCreate
import com.renvivia.mobile.data.model.TaskTemplateUpdate
import com.renvivia.mobile.data.model.TaskUpdate
import com.renvivia.mobile.data.model.TokenResponse
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserActiveUpdate
import com.renvivia.mobile.data.model.UserCreate
import com.renvivia.mobile.data.model.UserRoleUpdate
import com.renvivia.mobile.data.model.UserUpdate
import com.renvivia.mobile.data.model.Vehicle
import com.renvivia.mobile.data.model.VehicleCreate
import com.renvivia.mobile.data.model.VehicleUpdate
import com.renvivia.mobile.data.model.WorkshopDay
import com.renvivia.mobile.data.model.WorkshopDayUpdate
import com.renvivia.mobile.data.model.WorkshopSettings
import com.renvivia.mobile.data.model.WorkshopSettingsUpdate
import com.renvivia.mobile.data.model.WorkshopTask
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface WorkshopApi {
  /**
   * Sent form-encoded rather than as JSON, with the email under the field name username.
   */
  @FormUrlEncoded
  @POST("auth/login")
  suspend fun login(
    @Field("username") email: String,
    @Field("password") password: String,
  ): TokenResponse

  @GET("auth/me")
  suspend fun me(): User

  /**
   * There is no response value, so success means only that no exception was thrown.
   */
  @POST("auth/tv/authorize")
  suspend fun authorizeTv(@Body payload: TVAuthorizeRequest)

  /**
   * The stored access token still goes in the header, so a 401 here also clears the local session
   * through handleUnauthorizedSession.
   */
  @POST("auth/logout")
  suspend fun logout(@Body payload: RefreshTokenRequest)

  /**
   * Retrofit percent-encodes platform, so the value always fills exactly one path segment.
   */
  @GET("app-updates/{platform}")
  suspend fun appUpdateManifest(@Path("platform") platform: String): AppUpdateManifest

  @GET("notifications/settings")
  suspend fun notificationSettings(): NotificationSettings

  @PATCH("notifications/settings")
  suspend fun updateNotificationSettings(@Body payload: NotificationSettingsUpdate): NotificationSettings

  /**
   * day is passed through as given, and no date format is checked on this side; calendar and
   * workshop-days take it the same way.
   */
  @GET("tasks/day/{day}")
  suspend fun dayTasks(@Path("day") day: String): List<WorkshopTask>

  /**
   * No user id is sent, so the bearer token is the only thing that tells whose tasks these are.
   */
  @GET("tasks/my")
  suspend fun myTasks(): List<WorkshopTask>

  @GET("tasks/{taskId}")
  suspend fun task(@Path("taskId") taskId: Int): TaskDetail

  /**
   * Start, pause and complete are POSTs with no body to per-action sub-paths, and each returns a
   * WorkshopTask.
   */
  @POST("tasks/{taskId}/start")
  suspend fun startTask(@Path("taskId") taskId: Int): WorkshopTask

  @POST("tasks/{taskId}/pause")
  suspend fun pauseTask(@Path("taskId") taskId: Int): WorkshopTask

  @POST("tasks/{taskId}/complete")
  suspend fun completeTask(@Path("taskId") taskId: Int): WorkshopTask

  /**
   * Assignment, general fields and planning each go to their own PATCH path with a dedicated
   * payload type.
   */
  @PATCH("tasks/{taskId}/assign")
  suspend fun assignTask(@Path("taskId") taskId: Int, @Body payload: TaskAssign): WorkshopTask

  @POST("tasks")
  suspend fun createTask(@Body payload: TaskCreate): WorkshopTask

  @PATCH("tasks/{taskId}")
  suspend fun updateTask(@Path("taskId") taskId: Int, @Body payload: TaskUpdate): WorkshopTask

  @PATCH("tasks/{taskId}/planning")
  suspend fun updateTaskPlanning(@Path("taskId") taskId: Int, @Body payload: TaskPlanningUpdate): WorkshopTask

  @DELETE("tasks/{taskId}")
  suspend fun deleteTask(@Path("taskId") taskId: Int)

  @POST("tasks/{taskId}/notes")
  suspend fun addNote(@Path("taskId") taskId: Int, @Body note: TaskNoteCreate): TaskNote

  /**
   * description becomes a part named description, with whatever content type the caller's
   * RequestBody has. The file part has no name in the annotation, because Retrofit requires
   * MultipartBody.Part to carry its own name and filename.
   */
  @Multipart
  @POST("tasks/{taskId}/images")
  suspend fun uploadImage(
    @Path("taskId") taskId: Int,
    @Part("description") description: RequestBody,
    @Part file: MultipartBody.Part,
  )

  /**
   * Retrofit drops a null query, so the default call sends no q parameter at all.
   */
  @GET("task-templates")
  suspend fun taskTemplates(@Query("q") q: String? = null): List<TaskTemplate>

  @POST("task-templates")
  suspend fun createTaskTemplate(@Body payload: TaskTemplateCreate): TaskTemplate

  /**
   * Templates are addressed by a string key, not an int id, and the key is path-encoded, so a
   * space or slash stays inside one segment.
   */
  @PATCH("task-templates/{key}")
  suspend fun updateTaskTemplate(
    @Path("key") key: String,
    @Body payload: TaskTemplateUpdate,
  ): TaskTemplate

  @DELETE("task-templates/{key}")
  suspend fun deleteTaskTemplate(@Path("key") key: String)

  /**
   * The day and its capacity come from two separate requests for the same day string.
   */
  @GET("calendar/{day}")
  suspend fun calendar(@Path("day") day: String): CalendarDay

  @GET("calendar/{day}/capacity")
  suspend fun calendarCapacity(@Path("day") day: String): CalendarCapacity

  /**
   * Returns the whole list, because unlike vehicles and clients it takes no limit or search
   * parameter.
   */
  @GET("users")
  suspend fun users(): List<User>

  @POST("users")
  suspend fun createUser(@Body payload: UserCreate): User

  @PATCH("users/{userId}")
  suspend fun updateUser(@Path("userId") userId: Int, @Body payload: UserUpdate): User

  /**
   * The role and the active flag have their own sub-paths, apart from the general updateUser.
   */
  @PATCH("users/{userId}/role")
  suspend fun updateUserRole(@Path("userId") userId: Int, @Body payload: UserRoleUpdate): User

  @PATCH("users/{userId}/active")
  suspend fun updateUserActive(@Path("userId") userId: Int, @Body payload: UserActiveUpdate): User

  /**
   * limit is always sent and q only when non-null. For example, vehicles("AB") requests
   * vehicles?q=AB&limit=100, and vehicles() requests vehicles?limit=100.
   */
  @GET("vehicles")
  suspend fun vehicles(
    @Query("q") q: String? = null,
    @Query("limit") limit: Int = 100,
  ): List<Vehicle>

  @GET("vehicles/{vehicleId}")
  suspend fun vehicle(@Path("vehicleId") vehicleId: Int): Vehicle

  @GET("vehicles/{vehicleId}/tasks")
  suspend fun vehicleTasks(@Path("vehicleId") vehicleId: Int): List<WorkshopTask>

  @POST("vehicles")
  suspend fun createVehicle(@Body payload: VehicleCreate): Vehicle

  @PATCH("vehicles/{vehicleId}")
  suspend fun updateVehicle(@Path("vehicleId") vehicleId: Int, @Body payload: VehicleUpdate): Vehicle

  /**
   * Only limit is offered, with a default of 100, and there is no search parameter like the one on
   * vehicles.
   */
  @GET("clients")
  suspend fun clients(@Query("limit") limit: Int = 100): List<Client>

  @GET("clients/{clientId}")
  suspend fun client(@Path("clientId") clientId: Int): Client

  @GET("clients/{clientId}/vehicles")
  suspend fun clientVehicles(@Path("clientId") clientId: Int): List<Vehicle>

  @POST("clients")
  suspend fun createClient(@Body payload: ClientCreate): Client

  @PATCH("clients/{clientId}")
  suspend fun updateClient(@Path("clientId") clientId: Int, @Body payload: ClientUpdate): Client

  @GET("workshop-settings")
  suspend fun workshopSettings(): WorkshopSettings

  @POST("deposit-receipts")
  suspend fun createDepositReceipt(@Body payload: DepositReceiptCreate): DepositReceipt

  /**
   * vehicle_id is left out when null, so depositReceipts() requests the bare path and
   * depositReceipts(7) requests deposit-receipts?vehicle_id=7.
   */
  @GET("deposit-receipts")
  suspend fun depositReceipts(@Query("vehicle_id") vehicleId: Int? = null): List<DepositReceipt>

  /**
   * A POST with no body, whose outcome comes back as a DepositReceiptEmailResult rather than as a
   * status alone.
   */
  @POST("deposit-receipts/{receiptId}/send-email")
  suspend fun sendDepositReceiptEmail(
    @Path("receiptId") receiptId: Int,
  ): DepositReceiptEmailResult

  /**
   * The logo upload returns the full WorkshopSettings, the same type that workshopSettings and
   * updateWorkshopSettings return.
   */
  @Multipart
  @POST("workshop-settings/logo")
  suspend fun uploadWorkshopLogo(@Part file: MultipartBody.Part): WorkshopSettings

  /**
   * A photo upload is its own multipart call, separate from the JSON createDepositReceipt, and it
   * returns a DepositReceiptPhoto.
   */
  @Multipart
  @POST("deposit-receipts/photos")
  suspend fun uploadDepositReceiptPhoto(@Part file: MultipartBody.Part): DepositReceiptPhoto

  @PATCH("workshop-settings")
  suspend fun updateWorkshopSettings(@Body payload: WorkshopSettingsUpdate): WorkshopSettings

  /**
   * A GET and a PATCH on the same path read and change one day's record by its day string.
   */
  @GET("workshop-days/{day}")
  suspend fun workshopDay(@Path("day") day: String): WorkshopDay

  @PATCH("workshop-days/{day}")
  suspend fun updateWorkshopDay(@Path("day") day: String, @Body payload: WorkshopDayUpdate): WorkshopDay
}
