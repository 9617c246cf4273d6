package model

import api.ApiResponse

/**
 * The wallet server's answer with the fortune summary; data is absent on failure.
 */
class FortuneResult : ApiResponse() {
    var data: FortuneData? = null
}
