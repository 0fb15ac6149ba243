/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.torvevia.smartservers.workflow;

class WorkflowContext$1 {
}
