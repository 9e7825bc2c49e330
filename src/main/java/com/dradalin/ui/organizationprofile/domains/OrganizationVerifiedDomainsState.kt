package com.dradalin.ui.organizationprofile.domains

/** The domain list's shared state; a pending mutation holds every row until it settles. */
data class OrganizationVerifiedDomainsState(val isProcessing: Boolean, val pendingMutation: Any?)
