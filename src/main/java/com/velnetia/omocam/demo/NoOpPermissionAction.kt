/*
 * A singleton function object that takes no arguments and does nothing when invoked.
 */
package com.velnetia.omocam.demo

object NoOpPermissionAction : () -> Unit {
    override fun invoke() {}
}
