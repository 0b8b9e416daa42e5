/* Stand-in for Linphone's RegistrationState. */
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
