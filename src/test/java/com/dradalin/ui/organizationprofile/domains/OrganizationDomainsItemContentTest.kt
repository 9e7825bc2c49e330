/*
 * Checks that OrganizationDomainsItemContent, given the domain list, the shared state and one set
 * of callbacks, yields a per-index item renderer for a LazyColumn. Each row's actions must call
 * back with that row's own domain. Once the state reports processing, every row must stop
 * reacting.
 */
package com.dradalin.ui.organizationprofile.domains

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dradalin.api.organizations.OrganizationDomain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class OrganizationDomainsItemContentTest {
  @get:Rule val compose = createComposeRule()
  private val domains = listOf(OrganizationDomain("a.example", true), OrganizationDomain("b.example", true), OrganizationDomain("c.example", false))
  /**
   * Records each callback as a label and domain pair, in click order.
   */
  private val calls = mutableListOf<Pair<String, OrganizationDomain>>()
  private val actions = OrganizationVerifiedDomainsActions(
    onRemove = { calls += "remove" to it },
    onSetDefault = { calls += "default" to it },
    onAttemptVerification = { calls += "verify" to it },
  )
  /**
   * Held in compose state, so assigning state.value later recomposes the rows with the new flags.
   */
  private val state = mutableStateOf(OrganizationVerifiedDomainsState(isProcessing = false, pendingMutation = null))

  @Test
  fun rowsBindTheSharedActionsToTheirDomain() {
    compose.setContent {
      val content = OrganizationDomainsItemContent(domains, state.value, actions)
      LazyColumn { items(domains.size) { content(this, it) } }
    }
    compose.onNodeWithText("b.example").assertExists()
    // Of three rows, only the first lacks Set default. Clicking the first Set default label below
    // therefore reaches b.example.
    assertEquals(2, compose.onAllNodesWithText("Set default").fetchSemanticsNodes().size)
    compose.onAllNodesWithText("Remove")[1].performClick()
    // Only c.example is unverified, so exactly one Verify label exists, which onNodeWithText
    // requires.
    compose.onNodeWithText("Verify").performClick()
    compose.onAllNodesWithText("Set default")[0].performClick()
    assertEquals(listOf("remove" to domains[1], "verify" to domains[2], "default" to domains[1]), calls)

    // After processing is switched on, the clicks below must reach no callback, so calls stays at
    // its three entries.
    state.value = OrganizationVerifiedDomainsState(isProcessing = true, pendingMutation = null)
    compose.onAllNodesWithText("Remove")[0].performClick()
    compose.onNodeWithText("Verify").performClick()
    assertEquals(3, calls.size)
  }
}
