/*
 * Renders one domain row and routes its clicks to the given callbacks. One enabled flag gates
 * every action at once, and it is false while the list is processing or a mutation is pending.
 * Each action is a text label after a 12 dp gap, and Remove appears on every row.
 */
package com.dradalin.ui.organizationprofile.domains

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradalin.api.organizations.OrganizationDomain

/**
 * One row of the domain list: the domain's name and its actions. The first domain is the default
 * one, and only an unverified domain can be verified. No action reacts while work is under way.
 */
@Composable
fun OrganizationDomainItem(
  domain: OrganizationDomain,
  isProcessing: Boolean,
  isFirstDomain: Boolean,
  hasPendingMutation: Boolean,
  onRemove: () -> Unit,
  onSetDefault: () -> Unit,
  onAttemptVerification: () -> Unit,
) {
  // Either flag blocks all three actions. The labels stay visible but stop taking clicks.
  val enabled = !isProcessing && !hasPendingMutation
  Row(Modifier.padding(8.dp)) {
    BasicText(domain.name, Modifier.weight(1f))
    if (!domain.verified) Action("Verify", enabled, onAttemptVerification)
    if (!isFirstDomain) Action("Set default", enabled, onSetDefault)
    Action("Remove", enabled, onRemove)
  }
}

@Composable
private fun Action(label: String, enabled: Boolean, onClick: () -> Unit) {
  Spacer(Modifier.width(12.dp))
  BasicText(label, Modifier.clickable(enabled = enabled, onClick = onClick))
}
