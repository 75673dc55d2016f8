/*
 * Wraps the mutable list of electives with one atomic updating flag.
 */
package com.alrara.school.diary.data

import java.util.concurrent.atomic.AtomicBoolean

class Electives(val electives: MutableList<Elective>, val isUpdating: AtomicBoolean = AtomicBoolean(false)) {
}
