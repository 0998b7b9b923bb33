/*
 * ViewModel behind the visit start screen: each action launches a coroutine in the base class's
 * scope, calls one of the injected services and dispatches a CallViewState into viewStateStore.
 * The socket callbacks are wired to states before the socket connects. The visit-now path chains
 * two calls and stores the first result's info inside the second's options, and report holds the
 * common success-or-Fail mapping.
 */
package net.mirarel.visits.gva.ui.incoming

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import net.mirarel.visits.gva.api.AcceptMethodJsonBody
import net.mirarel.visits.gva.api.ApiResult
import net.mirarel.visits.gva.api.service.ClientInfoApiService
import net.mirarel.visits.gva.api.service.VisitApiService
import net.mirarel.visits.gva.api.service.VisitNowApiService
import net.mirarel.visits.gva.data.CreateVisitRequestParams
import net.mirarel.visits.gva.data.CreationOptions
import net.mirarel.visits.gva.data.PayerOption
import net.mirarel.visits.gva.data.PaymentMethod
import net.mirarel.visits.gva.data.VisitNowRequestParams
import net.mirarel.visits.gva.di.VisitInfoKeeper
import net.mirarel.visits.gva.ui.BaseViewModel
import net.mirarel.visits.gva.ui.ViewStateStore
import net.mirarel.visits.gva.ws.VisitsWebSocketService
import org.koin.core.inject

/**
 * The start screen's calls to the visit services and the visit socket, each reported as a
 * CallViewState.
 */
class IncomingCallViewModel(dispatcher: CoroutineDispatcher) : BaseViewModel(dispatcher) {
    /**
     * Koin's inject resolves each service lazily, on first use.
     */
    private val visitApi: VisitApiService by inject()
    private val visitNowApi: VisitNowApiService by inject()
    private val clientInfoApi: ClientInfoApiService by inject()
    private val wsService: VisitsWebSocketService by inject()

    /**
     * CallIncoming is the state before any call has run.
     */
    val viewStateStore = ViewStateStore<CallViewState>(initialState = CallViewState.CallIncoming)

    /** Connects the visit socket with the recipient token that VisitInfoKeeper holds now. */
    fun connectWebSocket() {
        // Every callback is assigned before connect, so each socket event has its state; once the
        // socket opens, the client info is also sent in the ViewModel's scope.
        wsService.onWebSocketConnected = {
            viewStateStore.dispatchState(CallViewState.WebSocketOpened)
            coroutineScope.launch { clientInfoApi.sendClientInfo() }
        }
        wsService.onWebSocketConnectionChanged = { viewStateStore.dispatchState(CallViewState.OnWebSocketConnectionChanged(it)) }
        wsService.onWebSocketMessageError = { viewStateStore.dispatchState(CallViewState.WebSocketMessageError(it)) }
        wsService.onConnectionFailed = { viewStateStore.dispatchState(CallViewState.ConnectionToWSLost) }
        wsService.onRoomCreated = { viewStateStore.dispatchState(CallViewState.StartVisit(it)) }
        wsService.onVisitDeclined = { viewStateStore.dispatchState(CallViewState.VisitDeclined) }
        wsService.onVisitFailed = { viewStateStore.dispatchState(CallViewState.VisitFailed(it)) }
        // The token is read at call time, so a token stored just before this call is the one used.
        wsService.connect(VisitInfoKeeper.recipientToken)
    }

    fun disconnectWebSocket() = wsService.disconnect()

    /**
     * deviceId and paymentMethod may be null; the body sends them as given.
     */
    fun acceptVisit(deviceId: String?, paymentMethod: PaymentMethod? = null) {
        val body = AcceptMethodJsonBody().apply {
            this.paymentMethod = paymentMethod
            this.deviceId = deviceId
        }
        report(CallViewState.CallAccepted) { visitApi.acceptVisit(body) }
    }

    /**
     * Declining and cancelling both report CallRejected on success.
     */
    fun declineVisit() = report(CallViewState.CallRejected) { visitApi.declineVisit() }

    fun cancelVisit(options: CreationOptions) = report(CallViewState.CallRejected) {
        // Uses the visit-now JWT, with the appointment id converted by toString.
        visitApi.cancelVisit(options.visitNowInfo.jwt, options.visitNowInfo.appointmentId.toString())
    }

    /**
     * No service call: the miss is only a state.
     */
    fun missCall() = viewStateStore.dispatchState(CallViewState.CallMissed)

    /**
     * Asks the visit-now service for the visit, then its creation options. A visit that the
     * service does not run with Twilio goes on in the web page it names.
     */
    fun startVisitNow(params: VisitNowRequestParams) {
        coroutineScope.launch {
            // A Failure at either step ends the chain with Fail; only a visit whose enabled flag
            // is true goes on to fetch creation options.
            when (val visitNow = visitNowApi.initiateVisitNow(params)) {
                is ApiResult.Failure -> viewStateStore.dispatchState(CallViewState.Fail(visitNow.exception))
                is ApiResult.Success -> if (!visitNow.data.twilioVisitEnabled) {
                    viewStateStore.dispatchState(CallViewState.ResumeVisitWithWeb(visitNow.data.redirectUrl))
                } else {
                    // visitNowInfo is set on the received options so that later cancelVisit and
                    // createVisit calls read the JWT and appointment id from them.
                    when (val options = visitApi.creationOptions(visitNow.data.jwt, visitNow.data.appointmentId)) {
                        is ApiResult.Failure -> viewStateStore.dispatchState(CallViewState.Fail(options.exception))
                        is ApiResult.Success -> viewStateStore.dispatchState(
                            CallViewState.CreationOptionsReceived(options.data.apply { visitNowInfo = visitNow.data })
                        )
                    }
                }
            }
        }
    }

    fun createVisit(options: CreationOptions, payer: PayerOption, paymentMethod: PaymentMethod?) {
        val info = options.visitNowInfo
        // The request takes the appointment id as a string, and an empty device id when the
        // options carry none.
        val request = CreateVisitRequestParams(
            appointmentId = info.appointmentId.toString(),
            payer = payer,
            paymentMethod = paymentMethod,
            inmateDeviceIds = info.inmateDeviceIds,
            visitorDeviceIds = info.visitorDeviceIds,
            currentDeviceId = options.deviceId.orEmpty()
        )
        coroutineScope.launch {
            // On success only the user token is kept, in VisitCreated.
            when (val result = visitApi.createVisit(info.jwt, request)) {
                is ApiResult.Success -> viewStateStore.dispatchState(CallViewState.VisitCreated(result.data.userToken))
                is ApiResult.Failure -> viewStateStore.dispatchState(CallViewState.Fail(result.exception))
            }
        }
    }

    /**
     * Shared by accept, decline and cancel: the given state is dispatched on any Success, whatever
     * its data, and any Failure becomes Fail with its exception.
     */
    private fun report(success: CallViewState, call: suspend () -> ApiResult<*>) {
        coroutineScope.launch {
            when (val result = call()) {
                is ApiResult.Success -> viewStateStore.dispatchState(success)
                is ApiResult.Failure -> viewStateStore.dispatchState(CallViewState.Fail(result.exception))
            }
        }
    }
}
