/*
 * Checks a few library behaviours under Robolectric: a lifecycle's coroutine scope, a ViewModel's
 * scope, the token registry for work ids, and the menu's action list. Each test builds its objects
 * directly and asserts on object identity, job cancellation or list contents.
 */
package androidx.work.impl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.viewModelScope
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import menu.Action
import menu.Menu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import runMainUntil

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SmallLibrariesTest {
    @Test
    fun lifecycleScopeIsCancelledOnDestroy() {
        // The registry is built with the owner itself, so owner.lifecycle returns this same
        // registry.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.STARTED
        val scope = owner.lifecycle.coroutineScope
        // The scope is cached on the lifecycle, so asking twice gives the same object.
        assertSame(scope, owner.lifecycle.coroutineScope)
        val job = scope.launch { awaitCancellation() }
        // Runs the main looper until the scope's observer is registered, so that moving to
        // DESTROYED reaches it.
        runMainUntil { owner.registry.observerCount == 1 }
        // Reaching DESTROYED cancels the launched job and removes the observer, which leaves a
        // count of 0.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(job.isCancelled)
        assertEquals(0, owner.registry.observerCount)
    }

    @Test
    fun viewModelScopeIsOnePerModelAndCancelledOnClear() {
        val store = ViewModelStore()
        // model comes from the store, so store.clear() clears it; other is built directly and
        // stays outside the store.
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[Model::class.java]
        val other = Model()
        assertSame(model.viewModelScope, model.viewModelScope)
        assertNotSame(model.viewModelScope, other.viewModelScope)
        val job = model.viewModelScope.coroutineContext[Job]!!
        store.clear()
        assertTrue(job.isCancelled)
        // Clearing the store leaves the scope of the model built outside it running.
        assertFalse(other.viewModelScope.coroutineContext[Job]!!.isCancelled)
    }

    class Model : ViewModel()

    @Test
    fun workTokensArePerGenerationalId() {
        val registry = StartStopTokens()
        val first = WorkGenerationalId("spec", 0)
        /**
         * Asking again with an equal id gives back the same token.
         */
        val token = registry.tokenFor(first)
        assertSame(token, registry.tokenFor(WorkGenerationalId("spec", 0)))
        registry.tokenFor(WorkGenerationalId("spec", 1))
        registry.tokenFor(WorkGenerationalId("other", 0))
        /**
         * Generations 0 and 1 of "spec" each got a token. remove("spec") drops both, so the size
         * is 2, and the token for "other" stays.
         */
        assertEquals(2, registry.remove("spec").size)
        assertFalse(first in registry)
        assertTrue(WorkGenerationalId("other", 0) in registry)
        val spec = WorkSpec("third", "worker")
        /**
         * A token for a WorkSpec is keyed by the spec's id together with its generation.
         */
        assertEquals(WorkGenerationalId("third", spec.generation), registry.tokenFor(spec).id)
    }

    @Test
    fun menuKeepsOrderedActions() {
        val menu = Menu()
        menu.addAction(Action(1))
        menu.addAction(Action(2))
        // Adding id 1 twice keeps both entries in order, and a menu built with the same three
        // actions compares equal.
        menu.addAction(Action(1))
        assertTrue(menu.containsActionWithId(2))
        val same = Menu().apply { addAction(Action(1)); addAction(Action(2)); addAction(Action(1)) }
        assertEquals(same, menu)
        // Removes every action with id 1, both entries here, which leaves only Action(2).
        menu.removeActionsWithId(1)
        assertEquals(listOf(Action(2)), menu.getActions())
        assertFalse(menu.containsActionWithId(1))
        assertNotEquals(same, menu)
        assertEquals("menu flags=Action(id=2)", menu.toString())
    }
}
