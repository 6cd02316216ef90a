package net.ralsania.config;

import java.util.Optional;

/**
 * Application hook judging an administrator file's {@link LayeredConfigController#POLICY_KEY} lock prefixes
 * against the settings the application actually knows (see
 * {@link LayeredConfigController#setLockPrefixValidator}).
 */
@FunctionalInterface
public interface LockPrefixValidator {

	/**
	 * @param aPrefix a syntactically sound prefix (the grammar was already verified).
	 * @return empty if the prefix is accepted, else why it is refused.
	 */
	Optional<String> refusal ( String aPrefix );
}
