package it.selvitro.driver.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob: one failing child does not cancel the other children.
 */
val DriverAppScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
