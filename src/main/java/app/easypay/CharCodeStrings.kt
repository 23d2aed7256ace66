/*
 * Holds fixed text as lists of integer character codes and turns them into Strings only when a
 * getter is called. toCharString maps each code to one Char and joins the Chars with no separator,
 * so a list of n codes gives a String of length n. The action getters put a shared prefix list in
 * front of a per-action list before converting, and the package getters do the same with
 * basePackagePath. Nothing is cached, so every call builds a new String.
 */
package app.easypay

/**
 * A singleton with no mutable state, since every property is a read-only list fixed at
 * construction.
 */
object CharCodeStrings {

    // Package prefix segments
    val prefixSegment = listOf(115, 97, 46, 101, 97, 115, 121, 112, 97, 121, 46, 116, 111, 111, 108, 46, 97, 99, 116, 105, 111, 110, 46)
    /**
     * Appended after the 23 prefixSegment codes by getInitializeAction.
     */
    val initializeSegment = listOf(73, 78, 73, 84, 73, 65, 76, 73, 90, 69) // "INITIALIZE"
    val selectPrinterSegment = listOf(83, 69, 76, 69, 67, 84, 95, 80, 82, 73, 78, 84, 69, 82) // "SELECT_PRINTER"
    val signOutSegment = listOf(83, 73, 71, 78, 95, 79, 85, 84) // "SIGN_OUT"

    // Base package segments
    val basePackagePath = listOf(115, 97, 46, 101, 97, 115, 121, 112, 97, 121, 46, 116, 111, 111, 108)
    val basePackageSuffix = listOf(46, 112, 108, 117, 103, 105, 110, 46, 97, 99, 116, 105, 111, 110, 46, 80, 82, 79, 67, 69, 83, 83)
    /**
     * Appended straight after basePackagePath by getBasePackageWithClassSuffix, not after
     * basePackageSuffix.
     */
    val basePackageClassSuffix = listOf(46, 65, 67, 84, 73, 79, 78, 95, 82, 69, 83, 80, 79, 78, 83, 69)

    // Key-related segments
    val printTextCodeList = listOf(80, 82, 73, 78, 84, 95, 84, 69, 88, 84) // "PRINT_TEXT"
    val printBytesCodeList = listOf(80, 82, 73, 78, 84, 95, 66, 89, 84, 69, 83) // "PRINT_BYTES"
    val printImageCodeList = listOf(80, 82, 73, 78, 84, 95, 73, 77, 65, 71, 69) // "PRINT_IMAGE"
    val openDrawerCodeList = listOf(79, 80, 69, 78, 95, 68, 82, 65, 87, 69, 82) // "OPEN_DRAWER"
    val requestIdList = listOf(114, 101, 113, 117, 101, 115, 116, 95, 105, 100) // "request_id"
    val printerIdList = listOf(112, 114, 105, 110, 116, 101, 114, 95, 105, 100) // "printer_id"
    val printerNameList = listOf(112, 114, 105, 110, 116, 101, 114, 95, 110, 97, 109, 101) // "printer_name"
    val textCodeList = listOf(116, 101, 120, 116) // "text"
    val bytesCodeList = listOf(98, 97, 115, 101, 54, 52, 66, 121, 116, 101, 115) // "base64Bytes"
    val imageCodeList = listOf(105, 109, 97, 103, 101) // "image"
    val subscriptionNumberList = listOf(115, 117, 98, 115, 99, 114, 105, 112, 116, 105, 111, 110, 95, 110, 117, 109, 98, 101, 114) // "subscription_number"
    val statusNameList = listOf(115, 116, 97, 116, 117, 115) // "status"
    val errorMessageList = listOf(101, 114, 114, 111, 114, 95, 109, 101, 115, 115, 97, 103, 101) // "error_message"
    val resultDataList = listOf(114, 101, 115, 117, 108, 116, 95, 100, 97, 116, 97) // "result_data"
    val progressList = listOf(112, 114, 111, 103, 114, 101, 115, 115) // "progress"
    /**
     * These last four lists are status values, unlike the key names above them.
     */
    val okCodeList = listOf(79, 75) // "OK"
    val errorCodeList = listOf(69, 82, 82, 79, 82) // "ERROR"
    val progressStatusCodeList = listOf(80, 82, 79, 71, 82, 69, 83, 83) // "PROGRESS"
    val cancelCodeList = listOf(67, 65, 78, 67, 69, 76, 76, 69, 68) // "CANCELLED"
    private val methodTypeList  = listOf(
        109, 101, 116, 104, 111, 100, 95, 116, 121, 112, 101 // "method_type"
    )

    // Convert character codes to string
    fun toCharString(list: List<Int>): String = list.map { it.toChar() }.joinToString("")

    /**
     * List plus List keeps order, so the prefix codes come first. For example, 23 prefix codes
     * plus 10 initialize codes give a 33-character String.
     */
    fun getInitializeAction() = toCharString(prefixSegment + initializeSegment)
    fun getSelectPrinterAction() = toCharString(prefixSegment + selectPrinterSegment)
    fun getSignOutAction() = toCharString(prefixSegment + signOutSegment)
    /**
     * Joins 15 path codes and 22 suffix codes into a 37-character String.
     */
    fun getBasePackageWithSuffix() = toCharString(basePackagePath + basePackageSuffix)
    fun getBasePackageWithSuffixAndPrefix() = toCharString(basePackagePath + basePackageSuffix)
    /**
     * Joins 15 path codes and 16 class-suffix codes, giving 31 characters.
     */
    fun getBasePackageWithClassSuffix() = toCharString(basePackagePath + basePackageClassSuffix)

    /**
     * Each getter below returns the list that its name names.
     */
    fun getErrorMessages() = toCharString(errorMessageList)
    /**
     * These key getters each convert exactly one list, with no prefix added.
     */
    fun getPrinterIds() = toCharString(printerIdList)
    fun getPrinterNames() = toCharString(printerNameList)
    fun getProgressCodes() = toCharString(progressList)
    fun getRequestIds() = toCharString(requestIdList)
    fun getResultData() = toCharString(resultDataList)

    fun getStatusNames() = toCharString(statusNameList)
    fun getSubscriptionNumbers() = toCharString(subscriptionNumberList)

    fun getTextCodes() = toCharString(textCodeList)
    fun getOpenDrawerCodes() = toCharString(openDrawerCodeList)
    fun getPrintBytesCodes() = toCharString(printBytesCodeList)
    fun getPrintImageCodes() = toCharString(printImageCodeList)
    fun getPrintTextCodes() = toCharString(printTextCodeList)

    /**
     * Returns only the 15-character path, the same text that begins the results of the three
     * package getters above.
     */
    fun getBasePackagePath() = toCharString(basePackagePath)
    fun getCancelCodes() = toCharString(cancelCodeList)

    /**
     * Each call returns a new String, so compare results with == rather than by reference.
     */
    fun getErrorCodes() = toCharString(errorCodeList)
    fun getOkCodes() = toCharString(okCodeList)
    fun getProgressStatusCodes() = toCharString(progressStatusCodeList)

    fun getBytesCodes() = toCharString(bytesCodeList)
    fun getImageCodes() = toCharString(imageCodeList)
}
