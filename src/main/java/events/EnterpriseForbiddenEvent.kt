package events

import ak.im.module.Server

/**
 * The enterprise of this server is forbidden.
 */
class EnterpriseForbiddenEvent(val server: Server)
