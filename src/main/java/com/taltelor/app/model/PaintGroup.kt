/*
 * Collects paint objects under one random UUID; the constructor and addObject both write that UUID
 * onto each object they add, and they skip null objects.
 */
package com.taltelor.app.model

import java.util.UUID

class PaintGroup(type: Int, o: PaintObject?) {
    var type = 0
    var id = UUID.randomUUID().toString()
    var objects: List<PaintObject> = emptyList()
    var start = 0
    var end = 0

    init {
        this.type = type
        if (o != null) {
            // Each `+` builds a new list, so an earlier reference to `objects` keeps its old
            // contents.
            o.id = id
            this.objects = this.objects + o
        }
    }

    fun addObject(o: PaintObject?) {
        if (o != null) {
            o.id = id
            this.objects = this.objects + o
        }
    }
}
