/*
 * Provides the app's data layer over WorkshopApi and TokenStore. Most methods pass their arguments
 * straight to the matching API call, sometimes wrapping them in a request model first. login and
 * logout are the only methods that write the tokens, so any call that needs a session depends on
 * login having run. downloadApk is the exception to the API path: it makes its own raw HTTP
 * request and reads the access token only to decide whether to attach it. The upload methods build
 * multipart parts in place, so callers supply raw bytes plus a file name and MIME type.
 */
package com.renvivia.mobile.data.repository

import com.renvivia.mobile.BuildConfig
import com.renvivia.mobile.data.api.TokenStore
import com.renvivia.mobile.data.api.WorkshopApi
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
import com.renvivia.mobile.data.model.TaskCreate
import com.renvivia.mobile.data.model.TaskDetail
import com.renvivia.mobile.data.model.TaskNote
import com.renvivia.mobile.data.model.TaskNoteCreate
import com.renvivia.mobile.data.model.TaskPlanningUpdate
import com.renvivia.mobile.data.model.TaskTemplate
import com.renvivia.mobile.data.model.TaskTemplateCreate
import com.renvivia.mobile.data.model.TaskTemplateUpdate
import com.renvivia.mobile.data.model.TaskUpdate
import com.renvivia.mobile.data.model.User
import com.renvivia.mobile.data.model.UserActiveUpdate
import com.renvivia.mobile.data.model.UserCreate
import com.renvivia.mobile.data.model.UserRole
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no cached data of its own; the only shared state is the session in tokenStore, which
 * login, logout and downloadApk read or write.
 */
class WorkshopRepository(
    private val api: WorkshopApi,
    private val tokenStore: TokenStore
) {
    /**
     * A bare OkHttpClient with default settings, used only by downloadApk. Requests made through
     * it carry only the headers downloadApk adds itself.
     */
    private val downloadClient = OkHttpClient()

    /**
     * Both tokens are saved before me() is called, so the profile lookup runs after the new
     * session is stored. If api.login throws, the stored tokens are left unchanged.
     */
    suspend fun login(email: String, password: String): User {
        val response = api.login(email, password)
        tokenStore.accessToken = response.access_token
        tokenStore.refreshToken = response.refresh_token
        return api.me()
    }

    /**
     * Local sign-out always happens. The refresh token is read before anything is cleared so it
     * can still be sent to the server.
     */
    suspend fun logout() {
        val refresh = tokenStore.refreshToken
        // Any failure of the server call is swallowed here, such as a network error or a rejected
        // token, so it cannot stop the clear below. With no refresh token stored, no request is
        // made at all.
        runCatching {
            if (refresh != null) {
                api.logout(RefreshTokenRequest(refresh))
            }
        }
        // Runs after the server call whether or not that call succeeded.
        tokenStore.clear()
    }

    suspend fun me(): User = api.me()
    suspend fun myTasks(): List<WorkshopTask> = api.myTasks()
    suspend fun dayTasks(day: String): List<WorkshopTask> = api.dayTasks(day)
    suspend fun task(taskId: Int): TaskDetail = api.task(taskId)
    suspend fun startTask(taskId: Int): WorkshopTask = api.startTask(taskId)
    suspend fun pauseTask(taskId: Int): WorkshopTask = api.pauseTask(taskId)
    suspend fun completeTask(taskId: Int): WorkshopTask = api.completeTask(taskId)
    suspend fun addNote(taskId: Int, note: String): TaskNote = api.addNote(taskId, TaskNoteCreate(note))
    suspend fun vehicle(vehicleId: Int): Vehicle = api.vehicle(vehicleId)
    suspend fun vehicleTasks(vehicleId: Int): List<WorkshopTask> = api.vehicleTasks(vehicleId)
    suspend fun depositReceipts(vehicleId: Int): List<DepositReceipt> = api.depositReceipts(vehicleId)
    suspend fun createDepositReceipt(payload: DepositReceiptCreate): DepositReceipt = api.createDepositReceipt(payload)
    suspend fun sendDepositReceiptEmail(receiptId: Int): DepositReceiptEmailResult = api.sendDepositReceiptEmail(receiptId)
    suspend fun notificationSettings(): NotificationSettings = api.notificationSettings()
    suspend fun updateNotificationSettings(payload: NotificationSettingsUpdate): NotificationSettings =
        api.updateNotificationSettings(payload)
    suspend fun appUpdateManifest(platform: String): AppUpdateManifest = api.appUpdateManifest(platform)
    /**
     * Runs the blocking execute() on the IO dispatcher and returns the whole file as one in-memory
     * array. It throws IllegalStateException on a non-2xx status or a missing body.
     */
    suspend fun downloadApk(url: String): ByteArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        val baseUrl = BuildConfig.API_BASE_URL.toHttpUrl()
        // This is null for a URL that does not parse as an HttpUrl, and in that case the token is
        // never attached.
        val targetUrl = url.toHttpUrlOrNull()
        // Only send the access token when downloading from our own API
        if (targetUrl != null &&
            targetUrl.scheme == baseUrl.scheme &&
            targetUrl.host == baseUrl.host &&
            targetUrl.port == baseUrl.port
        ) {
            tokenStore.accessToken?.let { token ->
                builder.addHeader("Authorization", "Bearer $token")
            }
        }
        val request = builder.build()
        // use closes the response on every path, including both throws.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("No se pudo descargar APK (${response.code}).")
            }
            // The error message includes the HTTP status code, so a 404 reads "(404)".
            return@withContext response.body?.bytes() ?: throw IllegalStateException("Descarga APK vacia.")
        }
    }
    /**
     * A null, empty or whitespace-only query such as "  " is passed to the API as null, not as a
     * blank string.
     */
    suspend fun taskTemplates(query: String? = null): List<TaskTemplate> =
        api.taskTemplates(query?.takeIf { it.isNotBlank() })

    suspend fun createTaskTemplate(payload: TaskTemplateCreate): TaskTemplate = api.createTaskTemplate(payload)
    suspend fun updateTaskTemplate(key: String, payload: TaskTemplateUpdate): TaskTemplate =
        api.updateTaskTemplate(key, payload)

    suspend fun deleteTaskTemplate(key: String) {
        api.deleteTaskTemplate(key)
    }
    /**
     * Uses the same blank-to-null rule as taskTemplates.
     */
    suspend fun vehicles(query: String? = null): List<Vehicle> = api.vehicles(query?.takeIf { it.isNotBlank() })
    suspend fun clients(): List<Client> = api.clients()
    suspend fun createClient(payload: ClientCreate): Client = api.createClient(payload)
    suspend fun client(clientId: Int): Client = api.client(clientId)
    suspend fun updateClient(clientId: Int, payload: ClientUpdate): Client = api.updateClient(clientId, payload)
    suspend fun clientVehicles(clientId: Int): List<Vehicle> = api.clientVehicles(clientId)
    suspend fun users(): List<User> = api.users()
    suspend fun createUser(payload: UserCreate): User = api.createUser(payload)
    suspend fun updateUser(userId: Int, payload: UserUpdate): User = api.updateUser(userId, payload)
    /**
     * Wraps the flag in UserActiveUpdate so callers pass a plain Boolean. updateUserRole below
     * wraps the role in UserRoleUpdate the same way.
     */
    suspend fun updateUserActive(userId: Int, active: Boolean): User =
        api.updateUserActive(userId, UserActiveUpdate(active))
    suspend fun updateUserRole(userId: Int, role: UserRole): User =
        api.updateUserRole(userId, UserRoleUpdate(role))
    suspend fun createVehicle(payload: VehicleCreate): Vehicle = api.createVehicle(payload)
    suspend fun updateVehicle(vehicleId: Int, payload: VehicleUpdate): Vehicle =
        api.updateVehicle(vehicleId, payload)

    suspend fun createTask(payload: TaskCreate): WorkshopTask = api.createTask(payload)
    suspend fun updateTaskPlanning(taskId: Int, payload: TaskPlanningUpdate): WorkshopTask = api.updateTaskPlanning(taskId, payload)
    suspend fun updateTask(taskId: Int, payload: TaskUpdate): WorkshopTask = api.updateTask(taskId, payload)
    suspend fun deleteTask(taskId: Int) {
        api.deleteTask(taskId)
    }
    suspend fun calendar(day: String): CalendarDay = api.calendar(day)
    suspend fun calendarCapacity(day: String): CalendarCapacity = api.calendarCapacity(day)
    suspend fun workshopDay(day: String): WorkshopDay = api.workshopDay(day)
    suspend fun updateWorkshopDay(day: String, payload: WorkshopDayUpdate): WorkshopDay = api.updateWorkshopDay(day, payload)
    suspend fun workshopSettings(): WorkshopSettings = api.workshopSettings()
    suspend fun updateWorkshopSettings(payload: WorkshopSettingsUpdate): WorkshopSettings = api.updateWorkshopSettings(payload)
    /**
     * Returns nothing. Success means the call did not throw.
     */
    suspend fun authorizeTv(code: String) {
        api.authorizeTv(TVAuthorizeRequest(code))
    }

    /**
     * Sends the bytes as a form part named "file" with the caller's file name and MIME type.
     * toMediaType throws IllegalArgumentException for a malformed type string such as "image",
     * before any request is made.
     */
    suspend fun uploadWorkshopLogo(bytes: ByteArray, fileName: String, mimeType: String): WorkshopSettings {
        val body = MultipartBody.Part.createFormData(
            name = "file",
            filename = fileName,
            body = bytes.toRequestBody(mimeType.toMediaType())
        )
        return api.uploadWorkshopLogo(body)
    }

    /**
     * Builds the same "file" part as uploadWorkshopLogo but sends it to the deposit-receipt photo
     * endpoint.
     */
    suspend fun uploadDepositReceiptPhoto(bytes: ByteArray, fileName: String, mimeType: String): DepositReceiptPhoto {
        val body = MultipartBody.Part.createFormData(
            name = "file",
            filename = fileName,
            body = bytes.toRequestBody(mimeType.toMediaType())
        )
        return api.uploadDepositReceiptPhoto(body)
    }

    /**
     * Sends two parts: the image under "file" and the description as a separate text body. Nothing
     * is returned, so the caller learns of success only by the absence of an exception.
     */
    suspend fun uploadImage(taskId: Int, bytes: ByteArray, fileName: String, mimeType: String, description: String) {
        // Marked text/plain so the server receives the description as a plain text field rather
        // than as a file. An empty description is still sent as an empty part.
        val desc = description.toRequestBody("text/plain".toMediaType())
        val body = MultipartBody.Part.createFormData(
            name = "file",
            filename = fileName,
            body = bytes.toRequestBody(mimeType.toMediaType())
        )
        api.uploadImage(taskId, desc, body)
    }
}
