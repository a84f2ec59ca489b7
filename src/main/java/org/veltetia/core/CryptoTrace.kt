/*
 * Keeps a bounded, observable log of cryptographic steps. Callers add instant steps through record
 * and timed blocks through measure, and both funnel into append. Publication depends on the
 * enabled flag and an epoch counter: clear bumps the epoch, and any step carrying an older epoch
 * is dropped. Field lambdas run outside the monitor and the state is re-checked inside it. Only
 * the newest entries up to capacity are kept. The companion supplies a shared instance and an
 * error field that hides unfamiliar exception messages.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Default cap: at 200 steps, each new step pushes out the oldest.
 */
private const val TRACE_CAPACITY = 200

internal const val FIELD_MAX_BYTES = 512

/**
 * Los mensajes de excepciones ajenas que la bitácora muestra completos: texto
 * plano breve. Cualquier otro mensaje ajeno se oculta tras el nombre de su clase.
 */
private val PLAIN_MESSAGE = Regex("[\\p{L}\\p{N} .,;:()¿?¡!«»/-]{1,120}")

/** Una racha alfanumérica larga (p. ej. base64): el mensaje que la contiene se oculta. */
private val LONG_RUN = Regex("[A-Za-z0-9_-]{16,}")

/**
 * La bitácora criptográfica. Apagada, no registra pasos ni evalúa campos: los
 * campos son una función perezosa que solo se evalúa estando encendida. Ningún
 * valor debe llevar material secreto.
 */
class CryptoTrace(
    private val capacity: Int = TRACE_CAPACITY,
    private val micros: () -> Long = { System.nanoTime() / 1000 },
) {
    private val mutableEnabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = mutableEnabled

    private val mutableSteps = MutableStateFlow<List<TraceStep>>(emptyList())
    val steps: StateFlow<List<TraceStep>> = mutableSteps

    /**
     * Serializa toda mutación de los pasos. `clear` es barrera: incrementa
     * `epoch` dentro del monitor, y un paso que arrancó en una época anterior
     * se descarta bajo el mismo monitor.
     */
    private val lock = Any()
    // Advanced only under lock, so ids never repeat within one instance.
    private var nextId = 0L

    // Volatile because append and measure read it without holding lock.
    @Volatile
    private var epoch = 0L

    fun setEnabled(on: Boolean) = synchronized(lock) {
        // Turning back on starts from an empty list, since turning off already cleared it.
        mutableEnabled.value = on
        // Apagar descarta y borra lo traceado.
        if (!on) clear()
    }

    fun clear() = synchronized(lock) {
        epoch++
        mutableSteps.value = emptyList()
    }

    /** Un paso instantáneo (encender, abrir, derivar) o uno ya fallido. */
    fun record(
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String? = null,
        status: TraceStatus = TraceStatus.DONE,
        durationMicros: Long? = null,
        fields: () -> List<TraceField> = { emptyList() },
    ) = append(null, flow, title, primitive, standard, status, durationMicros, fields)

    private fun append(
        startedIn: Long?,
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String?,
        status: TraceStatus,
        durationMicros: Long?,
        fields: () -> List<TraceField>,
    ) {
        // Instant steps take the current epoch, so only a clear racing with the field lambda can
        // drop them. Measured steps carry the epoch from before their block ran.
        val observed = startedIn ?: epoch
        if (!mutableEnabled.value || observed != epoch) return
        // Los campos se evalúan fuera del monitor; la época bajo la que se leyó
        // decide después si el paso se publica.
        val built = try {
            // A throwing field lambda does not lose the step; the step is published with a
            // placeholder field instead.
            fields()
        } catch (failure: Exception) {
            listOf(TraceField.Text("Bitácora", "campos no disponibles"))
        }
        synchronized(lock) {
            // Re-checked because fields ran unlocked, and a clear or disable in that window must
            // discard the step.
            if (!mutableEnabled.value || observed != epoch) return
            val step = TraceStep(
                id = nextId++,
                flow = flow,
                title = title,
                primitive = primitive,
                standard = standard,
                status = status,
                fields = built,
                durationMicros = durationMicros,
            )
            // With capacity 200 and 200 steps present, the list grows to 201 and takeLast drops
            // the oldest.
            mutableSteps.value = (mutableSteps.value + step).takeLast(capacity)
        }
    }

    /**
     * Mide [block]; un fallo registra su propio paso y vuelve a lanzar, así el
     * flujo sigue siendo transparente. La época bajo la que arrancó decide si
     * su resultado se publica o se descarta.
     */
    fun <T> measure(
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String? = null,
        fields: (T) -> List<TraceField> = { emptyList() },
        block: () -> T,
    ): T {
        val start = micros()
        // Captured before block runs. For example, a step started in epoch 3 is dropped if a clear
        // moves the epoch to 4 mid-block.
        val startedIn = epoch
        val result = try {
            block()
        } catch (t: Throwable) {
            // The failure step gets only the sanitized error field, and the original throwable is
            // rethrown as is.
            append(startedIn, flow, title, primitive, standard, TraceStatus.FAILED, micros() - start) {
                listOf(error(t))
            }
            throw t
        }
        append(startedIn, flow, title, primitive, standard, TraceStatus.DONE, micros() - start) {
            fields(result)
        }
        return result
    }

    companion object {
        val shared = CryptoTrace()

        /**
         * El mensaje de un fallo propio del SDK (HttpFailure, ClientProblem,
         * SessionExpiredException) se muestra tal cual; el de una excepción
         * ajena solo si es texto plano breve sin rachas alfanuméricas largas.
         * En otro caso se muestra el nombre de la clase.
         */
        fun error(failure: Throwable): TraceField {
            val message = failure.message
            // SDK-owned exception messages are shown verbatim, whatever their length or content.
            val own = failure is HttpFailure ||
                failure is ClientProblem ||
                failure is SessionExpiredException
            // A null message, one over 120 characters, one with characters outside the allowed
            // set, or one containing 16 or more consecutive alphanumerics falls back to the simple
            // class name.
            val displayed = message
                ?.takeIf { own || (PLAIN_MESSAGE.matches(it) && !LONG_RUN.containsMatchIn(it)) }
                ?: failure.javaClass.simpleName
            return TraceField.Text("Error", displayed)
        }
    }
}
