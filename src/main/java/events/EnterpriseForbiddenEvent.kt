package events

import ak.im.module.Server

/**
 * The enterprise of server s is forbidden.
 */
class EnterpriseForbiddenEvent(val s: Server)
