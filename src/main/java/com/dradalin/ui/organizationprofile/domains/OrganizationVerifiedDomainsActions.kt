package com.dradalin.ui.organizationprofile.domains

import com.dradalin.api.organizations.OrganizationDomain

/** The domain list's callbacks, handed in by its caller. */
class OrganizationVerifiedDomainsActions(
  val onRemove: (OrganizationDomain) -> Unit,
  val onSetDefault: (OrganizationDomain) -> Unit,
  val onAttemptVerification: (OrganizationDomain) -> Unit,
)
