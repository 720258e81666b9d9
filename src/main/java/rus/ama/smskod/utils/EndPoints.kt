/*
 * Holds the server host, a table name and the full URLs of the server's PHP scripts as
 * process-wide values that other code can read but not reassign, since every setter is private.
 * Each property first gets an inline default. The init block then rebuilds the host from the
 * system property taxi.host and derives every script URL from it. Setting that property before the
 * object is first used therefore moves all endpoints together.
 */
package rus.ama.smskod.utils

object EndPoints {

    var TABLE_mdata = "tabmydata"; private set

    // Ссылки на WEB службы
    var URL_REGISTER_DEVICE = "https://taxi-api.example//taxi//tc_RegisterDevice.php"; private set
    var URL_REGKod = "https://taxi-api.example//taxi//tc_RegNum.php"; private set
    var URL_deleteData = "https://taxi-api.example//taxi//deleteData.php"; private set
    var URL_tc_ChechKod = "https://taxi-api.example//taxi//tc_ChechKod.php"; private set
    var URL_tc_getAddr = "https://taxi-api.example//taxi//tc_getAddr.php"; private set
    var URL_tc_quit = "https://taxi-api.example//taxi//tc_quit.php"; private set
    var URL_writeFromTel = "https://taxi-api.example//taxi//SK_writeFromTel.php"; private set

    var hostin  = "https://taxi-api.example//"; private set
    var str_taxi = hostin + "taxi//"; private set


    var url_coor_send  : String= "https://taxi-api.example//taxi//coor_send.php"; private set
    var url_getMesages : String= "https://taxi-api.example//taxi//SK_getMes4Send.php"; private set
    var url_updMesById : String= "https://taxi-api.example//taxi//SK_updateMesByid.php"; private set


    init {
        // Falls back to the inline default when taxi.host is unset, so without the property every
        // URL ends up as its inline value.
        hostin = System.getProperty("taxi.host", "https://taxi-api.example//")
        str_taxi = hostin + "taxi//"

        TABLE_mdata = "tabmydata"

        // Ссылки на WEB службы
        URL_REGISTER_DEVICE = str_taxi + "tc_RegisterDevice.php"
        URL_REGKod = str_taxi + "tc_RegNum.php"
        URL_tc_ChechKod = str_taxi + "tc_ChechKod.php"
        URL_tc_getAddr = str_taxi + "tc_getAddr.php"
        URL_tc_quit = str_taxi + "tc_quit.php"
        url_coor_send = str_taxi + "coor_send.php"
        url_getMesages = str_taxi + "SK_getMes4Send.php"
        url_updMesById = str_taxi + "SK_updateMesByid.php"
        URL_writeFromTel = str_taxi + "SK_writeFromTel.php"
        URL_deleteData = str_taxi + "deleteData.php"
    }
}
