package login

/**
 * Holds the e-mail screen's error state: a bad address (INPUT) or a failed request (SERVER).
 */
class FindParkingViewModel {
    enum class ViewState { INPUT, SERVER }
}
