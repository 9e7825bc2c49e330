package com.dradalin.api.organizations

/** A domain of an organization, and whether its ownership is verified. */
data class OrganizationDomain(val name: String, val verified: Boolean)
