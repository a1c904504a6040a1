/*
 * Describes one proposed change to a contact field: its scenario, the current and incoming values,
 * and the chosen resolution. The companion maps each scenario to a default resolution and to the
 * resolutions offered, and each default is the first entry of that scenario's list.
 */
package org.renlero.app.data

/**
 * Represents a field update to apply to a contact.
 */
data class ContactUpdate(
    val fieldName: String,              // Human-readable name
    val fieldKey: String,               // Key identifying the field
    val scenario: UpdateScenario,
    val existingValues: List<String>,   // Current values
    val newValues: List<String>,        // Pending update values
    val resolution: UpdateResolution    // Chosen resolution
) {
    companion object {
        /**
         * With no else branch, this when must cover every scenario, so a new scenario will not
         * compile until it is mapped here.
         */
        fun defaultResolution(scenario: UpdateScenario): UpdateResolution {
            return when (scenario) {
                UpdateScenario.newData -> UpdateResolution.add
                UpdateScenario.singleValue -> UpdateResolution.replace
                UpdateScenario.multiSingle -> UpdateResolution.keepBoth
                UpdateScenario.multiMany -> UpdateResolution.keepAll
            }
        }
        
        /**
         * Decline is offered in every scenario.
         */
        fun availableResolutions(scenario: UpdateScenario): List<UpdateResolution> {
            return when (scenario) {
                UpdateScenario.newData -> listOf(UpdateResolution.add, UpdateResolution.decline)
                UpdateScenario.singleValue -> listOf(UpdateResolution.replace, UpdateResolution.decline)
                UpdateScenario.multiSingle -> listOf(UpdateResolution.keepBoth, UpdateResolution.replace, UpdateResolution.decline)
                // Unlike multiSingle, multiMany offers replaceAll rather than replace.
                UpdateScenario.multiMany -> listOf(UpdateResolution.keepAll, UpdateResolution.replaceAll, UpdateResolution.decline)
            }
        }
    }
}
