/*
 * Turns one lazy-list index into an OrganizationDomainItem row. It reads the domain at that index,
 * binds each domain action to that domain, and derives the row's flags from the shared state. Only
 * the first row gets isFirstDomain.
 */
package com.dradalin.ui.organizationprofile.domains

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dradalin.api.organizations.OrganizationDomain

/** Renders one row of the domain list from the shared list state and actions. */
class OrganizationDomainsItemContent(
  private val domains: List<OrganizationDomain>,
  private val state: OrganizationVerifiedDomainsState,
  private val actions: OrganizationVerifiedDomainsActions,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val domain = domains[index]
    // remember keyed on actions and domain keeps the same lambda across recompositions until
    // either changes, so the row does not get new callback instances every frame.
    val onRemove = remember(actions, domain) { { actions.onRemove(domain) } }
    val onSetDefault = remember(actions, domain) { { actions.onSetDefault(domain) } }
    val onAttemptVerification = remember(actions, domain) { { actions.onAttemptVerification(domain) } }
    OrganizationDomainItem(
      domain = domain,
      isProcessing = state.isProcessing,
      isFirstDomain = index == 0,
      hasPendingMutation = state.pendingMutation != null,
      onRemove = onRemove,
      onSetDefault = onSetDefault,
      onAttemptVerification = onAttemptVerification,
    )
  }
}
