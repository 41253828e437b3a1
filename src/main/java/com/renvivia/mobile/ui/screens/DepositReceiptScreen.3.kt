package com.renvivia.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvivia.mobile.data.model.Client
import com.renvivia.mobile.data.model.DepositBudgetChoice
import com.renvivia.mobile.data.model.DepositReceipt
import com.renvivia.mobile.data.model.FuelLevel
import com.renvivia.mobile.data.model.Vehicle

// Read and write helpers for the screen's remembered state values.

fun getVehicle(
    vehicle: MutableState<Vehicle?>
): Vehicle? {
    // Reading value inside a composable subscribes that scope, so a later set recomposes it;
    // reading outside composition only takes the current value once.
    return vehicle.value
}

private fun setVehicle(
    vehicle: MutableState<Vehicle?>,
    value: Vehicle?
) {
    vehicle.value = value
}

fun getClient(
    client: MutableState<Client?>
): Client? {
    return client.value
}

private fun setClient(
    client: MutableState<Client?>,
    value: Client?
) {
    client.value = value
}

/**
 * The private helpers in this file can only be called from within this file.
 */
private fun getReceipts(
    receipts: MutableState<List<DepositReceipt>>
): List<DepositReceipt> {
    return receipts.value
}

/**
 * The list is replaced as a whole. Readers are notified only when a new value is assigned, so
 * changing the list's contents in place would leave them showing the old receipts.
 */
private fun setReceipts(
    receipts: MutableState<List<DepositReceipt>>,
    value: List<DepositReceipt>
) {
    receipts.value = value
}

fun getRefreshKey(
    refreshKey: MutableIntState
): Int {
    return refreshKey.intValue
}

/**
 * MutableIntState holds the key as a primitive int without boxing. To be seen as a refresh, the
 * new value must differ from the old one, such as 3 becoming 4. A state made with
 * mutableIntStateOf treats writing the same number again as no change.
 */
fun setRefreshKey(
    refreshKey: MutableIntState,
    value: Int
) {
    refreshKey.intValue = value
}

private fun getIsLoading(
    isLoading: MutableState<Boolean>
): Boolean {
    return isLoading.value
}

private fun setIsLoading(
    isLoading: MutableState<Boolean>,
    value: Boolean
) {
    isLoading.value = value
}

fun getIsSaving(
    isSaving: MutableState<Boolean>
): Boolean {
    return isSaving.value
}

fun setIsSaving(
    isSaving: MutableState<Boolean>,
    value: Boolean
) {
    isSaving.value = value
}

fun getIsUploadingPhoto(
    isUploadingPhoto: MutableState<Boolean>
): Boolean {
    return isUploadingPhoto.value
}

fun setIsUploadingPhoto(
    isUploadingPhoto: MutableState<Boolean>,
    value: Boolean
) {
    isUploadingPhoto.value = value
}

fun getSendingReceiptId(
    sendingReceiptId: MutableState<Int?>
): Int? {
    return sendingReceiptId.value
}

/**
 * Null is stored exactly as given, and no receipt id is put in its place.
 */
fun setSendingReceiptId(
    sendingReceiptId: MutableState<Int?>,
    value: Int?
) {
    sendingReceiptId.value = value
}

fun getMessage(
    message: MutableState<String?>
): String? {
    return message.value
}

fun setMessage(
    message: MutableState<String?>,
    value: String?
) {
    message.value = value
}

fun getError(
    error: MutableState<String?>
): String? {
    return error.value
}

fun setError(
    error: MutableState<String?>,
    value: String?
) {
    error.value = value
}

fun getShowForm(
    showForm: MutableState<Boolean>
): Boolean {
    return showForm.value
}

fun setShowForm(
    showForm: MutableState<Boolean>,
    value: Boolean
) {
    showForm.value = value
}

fun getCustomerName(
    customerName: MutableState<String>
): String {
    return customerName.value
}

fun setCustomerName(
    customerName: MutableState<String>,
    value: String
) {
    customerName.value = value
}

fun getCustomerDocumentId(
    customerDocumentId: MutableState<String>
): String {
    return customerDocumentId.value
}

fun setCustomerDocumentId(
    customerDocumentId: MutableState<String>,
    value: String
) {
    customerDocumentId.value = value
}

fun getCustomerPhone(
    customerPhone: MutableState<String>
): String {
    return customerPhone.value
}

fun setCustomerPhone(
    customerPhone: MutableState<String>,
    value: String
) {
    customerPhone.value = value
}

fun getCustomerEmail(
    customerEmail: MutableState<String>
): String {
    return customerEmail.value
}

fun setCustomerEmail(
    customerEmail: MutableState<String>,
    value: String
) {
    customerEmail.value = value
}

fun getEntryMileage(
    entryMileage: MutableState<String>
): String {
    return entryMileage.value
}

/**
 * Mileage stays as raw text and nothing is parsed here, so an empty or non-numeric entry is stored
 * unchanged.
 */
fun setEntryMileage(
    entryMileage: MutableState<String>,
    value: String
) {
    entryMileage.value = value
}

fun getFuelLevel(
    fuelLevel: MutableState<FuelLevel?>
): FuelLevel? {
    return fuelLevel.value
}

/**
 * Null is a valid stored value here and is kept, not replaced with a default level.
 */
fun setFuelLevel(
    fuelLevel: MutableState<FuelLevel?>,
    value: FuelLevel?
) {
    fuelLevel.value = value
}

fun getFuelExpanded(
    fuelExpanded: MutableState<Boolean>
): Boolean {
    return fuelExpanded.value
}

fun setFuelExpanded(
    fuelExpanded: MutableState<Boolean>,
    value: Boolean
) {
    fuelExpanded.value = value
}

fun getDamageNotes(
    damageNotes: MutableState<String>
): String {
    return damageNotes.value
}

fun setDamageNotes(
    damageNotes: MutableState<String>,
    value: String
) {
    damageNotes.value = value
}

fun getServiceRequest(
    serviceRequest: MutableState<String>
): String {
    return serviceRequest.value
}

fun setServiceRequest(
    serviceRequest: MutableState<String>,
    value: String
) {
    serviceRequest.value = value
}

fun getBudgetChoice(
    budgetChoice: MutableState<DepositBudgetChoice?>
): DepositBudgetChoice? {
    return budgetChoice.value
}

fun setBudgetChoice(
    budgetChoice: MutableState<DepositBudgetChoice?>,
    value: DepositBudgetChoice?
) {
    budgetChoice.value = value
}

fun getBudgetExpanded(
    budgetExpanded: MutableState<Boolean>
): Boolean {
    return budgetExpanded.value
}

fun setBudgetExpanded(
    budgetExpanded: MutableState<Boolean>,
    value: Boolean
) {
    budgetExpanded.value = value
}

fun getReceivedDate(
    receivedDate: MutableState<String>
): String {
    return receivedDate.value
}

/**
 * Dates and times are kept as typed text. Their format is not checked here, and an empty string is
 * stored as it is.
 */
fun setReceivedDate(
    receivedDate: MutableState<String>,
    value: String
) {
    receivedDate.value = value
}

fun getReceivedTime(
    receivedTime: MutableState<String>
): String {
    return receivedTime.value
}

fun setReceivedTime(
    receivedTime: MutableState<String>,
    value: String
) {
    receivedTime.value = value
}

fun getExpectedDate(
    expectedDate: MutableState<String>
): String {
    return expectedDate.value
}

fun setExpectedDate(
    expectedDate: MutableState<String>,
    value: String
) {
    expectedDate.value = value
}

fun getExpectedTime(
    expectedTime: MutableState<String>
): String {
    return expectedTime.value
}

fun setExpectedTime(
    expectedTime: MutableState<String>,
    value: String
) {
    expectedTime.value = value
}

fun getDataProtectionAccepted(
    dataProtectionAccepted: MutableState<Boolean>
): Boolean {
    return dataProtectionAccepted.value
}

fun setDataProtectionAccepted(
    dataProtectionAccepted: MutableState<Boolean>,
    value: Boolean
) {
    dataProtectionAccepted.value = value
}

private fun getSelectedPhotoSlot(
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>
): ReceiptPhotoSlot? {
    return selectedPhotoSlot.value
}

fun setSelectedPhotoSlot(
    selectedPhotoSlot: MutableState<ReceiptPhotoSlot?>,
    value: ReceiptPhotoSlot?
) {
    selectedPhotoSlot.value = value
}

fun getFrontPhotoUrl(
    frontPhotoUrl: MutableState<String?>
): String? {
    return frontPhotoUrl.value
}

/**
 * Passing null clears the stored URL. Any string, including an empty one, is kept unchanged.
 */
fun setFrontPhotoUrl(
    frontPhotoUrl: MutableState<String?>,
    value: String?
) {
    frontPhotoUrl.value = value
}

fun getRearPhotoUrl(
    rearPhotoUrl: MutableState<String?>
): String? {
    return rearPhotoUrl.value
}

fun setRearPhotoUrl(
    rearPhotoUrl: MutableState<String?>,
    value: String?
) {
    rearPhotoUrl.value = value
}

fun getLeftPhotoUrl(
    leftPhotoUrl: MutableState<String?>
): String? {
    return leftPhotoUrl.value
}

fun setLeftPhotoUrl(
    leftPhotoUrl: MutableState<String?>,
    value: String?
) {
    leftPhotoUrl.value = value
}
