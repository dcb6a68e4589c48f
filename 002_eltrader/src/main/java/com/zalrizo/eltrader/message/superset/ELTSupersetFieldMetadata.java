/*
 * Merges one field's metadata from several protocol versions into a single common definition. Each
 * version's AbstractFieldMetaData is kept in versionFields under its version name, and every add,
 * change or remove reruns updateCommonFieldMetadata. That method sets the common type first, then
 * the validation style, which reads that type, then the type size, and last the values, whose
 * copying depends on the style just set. The user-defined version takes precedence, then
 * latestVersion. generateCommonFieldMetadata repeats the merge in a fixed version order and
 * returns a new object instead of commonField.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ELTSupersetFieldMetadata {

	/**
	 * Key for the User-Defined protocol version based on name
	 */
	private static final String USER_DEFINED_VERSION = ELTMetaData.USER_DEFINED_RESOURCE_PRESENTATION;

	/**
	 * The common field metadata accumulates merged characteristics of
	 * version-specific information.
	 */
	private AbstractFieldMetaData commonField;

	/**
	 * Keyed by version name, so adding metadata again for the same version replaces the earlier
	 * entry.
	 */
	private final Map<String, AbstractFieldMetaData> versionFields =
			new HashMap<String, AbstractFieldMetaData>();

	private String latestVersion;

	/**
	 * latestVersion is set first because addVersionFieldMetadata reads it during the first merge.
	 */
	public ELTSupersetFieldMetadata(AbstractFieldMetaData metaData, String version, String latestVersion) {
		setLatestVersion(latestVersion);
		addVersionFieldMetadata(metaData, version);
	}

	public AbstractFieldMetaData getField() {
		return commonField;
	}

	public AbstractFieldMetaData generateCommonFieldMetadata() {
		// A fresh merge runs only when a user-defined version exists or the stored common type is
		// 0; otherwise a clone of commonField is returned.
		if (fieldExistInUserDefinedVersion() || commonField.getType() == 0) {
			AbstractFieldMetaData result = new AbstractFieldMetaData(commonField.getTag(), commonField.getName());
			final String[] orderedVersions = orderedVersions();
			int typeByAllVersion = computeCommonType(orderedVersions);
			if (typeByAllVersion != 0) {
				result.setType(typeByAllVersion);
				result.setTypeSize(computeTypeSize());
				int validationStyle = computeValidationStyle(typeByAllVersion, orderedVersions);
				if (validationStyle != 0) {
					result.setValidationStyle(validationStyle);
					for (String orderedVersion : orderedVersions) {
						copyValuesIfPresent(orderedVersion, result);
					}
				}
			}
			return result;
		}
		else {
			return (AbstractFieldMetaData) commonField.clone();
		}
	}

	/**
	 * Versions with type 0 are skipped; for example types A, 0, A give A, while A then B gives 0.
	 */
	private int computeCommonType(String[] orderedVersions) {
		int result = 0;
		for (String orderedVersion : orderedVersions) {
			int type = getVersionType(orderedVersion);
			if (result == 0) {
				result = type;
			} else if (type != 0 && (result != type)) {
				return 0;
			}
		}
		return result;
	}

	/**
	 * Every version's style is compared with the first ordered version's style, which stays the
	 * base throughout the loop. For example, a base of 1 followed by style 0 in a version with no
	 * values returns 9 if canTypeBeOpenListValidated accepts the type, else 0.
	 */
	private int computeValidationStyle(int commonType, String[] orderedVersions) {
		int result = 0;
		for (int i = 0, length = orderedVersions.length; i < length; i++) {
			String orderedVersion = orderedVersions[i];
			int style = getVersionValidationStyle(orderedVersion);
			if (i == 0) {
				result = style;
			} else if (style != result){
				if (style == 2 || !hasValuesIn(orderedVersion)) {
					if (style == 0) {
						if (result == 2) {
							return 0;
						} else if (result == 1) {
							return canTypeBeOpenListValidated(commonType) ? 9 : 0;
						}
					}
				} else {
					return canTypeBeOpenListValidated(commonType) ? 9 : 0;
				}
			}
		}
		// Even when every style matches, values differing between versions turn a shared style 2
		// into 0 and a shared style 7 into 9.
		if (result == 2 && !sameValuesInAllVersions()) {
			return 0;
		} else if (result == 7 && !sameValuesInAllVersions()) {
			return 9;
		}

		return result;
	}

	/**
	 * The largest type size among all versions, or 0 when none is set.
	 */
	private int computeTypeSize() {
		int result = 0;
		for (String version : versionFields.keySet()) {
			int typeSize = getVersionTypeSize(version);
			if (typeSize > result) {
				result = typeSize;
			}
		}
		return result;
	}

	/**
	 * Uses map order, then moves latestVersion to the end and the user-defined version after it,
	 * so their values are copied last.
	 */
	private String[] orderedVersions() {
		List<String> result = new ArrayList<String>(versionFields.keySet());
		if (result.contains(latestVersion)) {
			result.remove(latestVersion);
			result.add(latestVersion);
		}
		if (result.contains(USER_DEFINED_VERSION)) {
			result.remove(USER_DEFINED_VERSION);
			result.add(USER_DEFINED_VERSION);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * True when Value represents the type as char, double, int, long or string.
	 */
	public static boolean canTypeBeOpenListValidated(int type) {
		return Value.isTypeRepresentedAsChar(type)
				|| Value.isTypeRepresentedAsDouble(type)
				|| Value.isTypeRepresentedAsInt(type)
				|| Value.isTypeRepresentedAsLong(type)
				|| Value.isTypeRepresentedAsString(type);
	}

	private boolean applyCommonType() {
		if (fieldExistInUserDefinedVersion() || fieldExistInLatestVersion()) {
			// When both versions exist, the user-defined version supplies the type.
			commonField.setType(getVersionType(fieldExistInUserDefinedVersion() ? USER_DEFINED_VERSION : latestVersion));
			return true;
		} else {
			// Without either special version, all versions must have exactly the same type, 0
			// included; any mismatch sets type 0 and returns false.
			int result = -1;
			for (String version : versionFields.keySet()) {
				int versionType = getVersionType(version);
				if (result < 0) {
					result = versionType;
				} else {
					if (result != versionType) {
						commonField.setType(0);
						return false;
					}
				}
			}
			commonField.setType(result >= 0 ? result : 0);
			return true;
		}
	}

	private boolean applyValidationStyle() {
		if (fieldExistInUserDefinedVersion()) {
			commonField.setValidationStyle(getVersionValidationStyle(USER_DEFINED_VERSION));
			return true;
		} else {
			// Same rules as computeValidationStyle, but over unordered keys and using the common
			// type already set by applyCommonType.
			int previousStyle = -1;
			for (String version : versionFields.keySet()) {
				int style = getVersionValidationStyle(version);
				if (previousStyle < 0) {
					previousStyle = style;
				} else {
					if (style != previousStyle){
						if (style == 2 || !hasValuesIn(version)) {
							if (style == 0) {
								if (previousStyle == 2) {
									commonField.setValidationStyle(0);
									return false;
								} else if (previousStyle == 1) {
									boolean generate = canTypeBeOpenListValidated(commonField.getType());
									commonField.setValidationStyle(generate ? 9 : 0);
									return generate;
								}
							}
						} else {
							boolean generate = canTypeBeOpenListValidated(commonField.getType());
							commonField.setValidationStyle(generate ? 9 : 0);
							return generate;
						}
					}
				}
			}
			if (previousStyle >= 0) {
				if (previousStyle == 2 && !sameValuesInAllVersions()) {
					commonField.setValidationStyle(0);
					return false;
				} else if (previousStyle == 7 && !sameValuesInAllVersions()) {
					commonField.setValidationStyle(9);
					return true;
				} else {
					commonField.setValidationStyle(previousStyle);
					return true;
				}
			} else {
				commonField.setValidationStyle(0);
				return false;
			}
		}
	}

	protected void updateCommonFieldMetadata() {
		// Values are rebuilt from scratch on each merge, so a removed version's values do not
		// survive.
		commonField.removeAllValueInfos();
		final boolean commonType = applyCommonType();
		final boolean commonLimitedValues;
		if (commonType) {
			commonLimitedValues = applyValidationStyle();
		} else {
			commonField.setValidationStyle(0);
			commonLimitedValues = false;
		}
		commonField.setTypeSize(commonType ? computeTypeSize() : 0);
		// The user-defined version is the only value source when present; otherwise values are
		// copied only when a common style was established, latest version last.
		if (fieldExistInUserDefinedVersion()) {
			copyValuesIfPresent(USER_DEFINED_VERSION, commonField);
		} else if (commonLimitedValues) {
			if (commonType) {
				for (String version : versionFields.keySet()) {
					if (!version.equals(latestVersion)) {
						copyValuesIfPresent(version, commonField);
					}
				}
			}
			copyValuesIfPresent(latestVersion, commonField);
		}
	}

	public void addVersionFieldMetadata(AbstractFieldMetaData fieldData, String version) {
		// Only the first metadata fixes the common tag and name; later versions do not change
		// them.
		if (commonField == null) {
			commonField = new AbstractFieldMetaData(fieldData.getTag(), fieldData.getName());
		}
		versionFields.put(version, fieldData);
		updateCommonFieldMetadata();
		// Warns when the latest version's type is not FIX-compatible with the added one, except
		// when the added version is the latest or the Superset entry.
		if (!latestVersion.equals("") && fieldExistInLatestVersion() && !Value.isTypesFIXCompatible(getVersionType(latestVersion), fieldData.getType())) {
			if (!version.equals(latestVersion) && !version.equals("Superset"))
			GlobalSystem.getLogFacility().warning().write(
					"Types of field \"" + commonField.getName() + "\" in latest protocol" + " (" + latestVersion + ")" +
					" and protocol \"" + version + "\"" + " are incompatible: " +
					Value.convertTypeToString(getVersionType(latestVersion)) + " vs " +
					Value.convertTypeToString(fieldData.getType())
			);
		}
	}

	public void removeVersionFieldMetadata(String version) {
		versionFields.remove(version);
		// Removing the last version clears commonField, so getField then returns null.
		if (versionFields.isEmpty()) {
			commonField = null;
		} else {
			updateCommonFieldMetadata();
		}
	}

	/**
	 * Unlike addVersionFieldMetadata, this needs commonField to exist already and logs no type
	 * warning.
	 */
	public void changeVersionFieldMetadata(AbstractFieldMetaData fieldData, String version) {
		versionFields.put(version, fieldData);
		updateCommonFieldMetadata();
	}

	private boolean hasValuesIn(String version) {
		return getVersionValues(version).length > 0;
	}

	/**
	 * Compares every version's values with the first version's position by position, ignoring
	 * case: [A, b] matches [a, B], but [A, B] does not match [B, A].
	 */
	private boolean sameValuesInAllVersions() {
		String[] orderedVersionValues = null;
		String orderedVersion = null;
		for (String version : versionFields.keySet()) {
			if (orderedVersionValues == null) {
				orderedVersionValues = getVersionValues(version);
				orderedVersion = version;
			} else {
				String[] versionValues = getVersionValues(version);
				if (orderedVersionValues.length != versionValues.length) return false;
				for (int i = 0; i < orderedVersionValues.length; i++) {
					if (!orderedVersionValues[i].equalsIgnoreCase(versionValues[i])) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private void copyValuesIfPresent(String version, AbstractFieldMetaData to) {
		if (!hasValuesIn(version)) return;
		// Chooses the copy rule from the destination's validation style, so that style must be set
		// before values are copied; style 0 and unlisted styles copy nothing.
		switch (to.getValidationStyle()) {
			case 0:
				return;
			case 7:
				copyOpenListValues(version, to);
				return;
			case 9:
				copyValuesSkippingDefaults(version, to);
				return;
			case 8:
			case 1:
				copyAllValues(version, to);
				return;
			case 2:
				copyClosedListValues(version, to);
				return;
			default:
				return;
		}
	}

	private void copyAllValues(String version, AbstractFieldMetaData to) {
		AbstractFieldMetaData fromField = getVersionField(version);
		for (String value : fromField.getArrayOfValues()) {
			to.addValueInfo(value, fromField.getDescriptionForValue(value));
		}
	}

	private void copyClosedListValues(String version, AbstractFieldMetaData to) {
		copyAllValues(version, to);
	}

	private void copyOpenListValues(String version, AbstractFieldMetaData to) {
		copyAllValues(version, to);
	}

	/**
	 * Reads the source version's own style: sources with style 2 or 0 contribute nothing, and a
	 * style 7 source skips its first two values, so [X, Y, Z] contributes only Z.
	 */
	private void copyValuesSkippingDefaults(String version, AbstractFieldMetaData to) {
		final int validationStyle = getVersionValidationStyle(version);
		if (validationStyle == 2 || validationStyle == 0) {
			return;
		}
		AbstractFieldMetaData fromField = getVersionField(version);
		final String[] arrayOfValues = fromField.getArrayOfValues();
		int index = validationStyle == 7 ? 2 : 0;
		for (int i = index, length = arrayOfValues.length; i < length; i++) {
			String value = arrayOfValues[i];
			to.addValueInfo(value, fromField.getDescriptionForValue(value));
		}
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	private AbstractFieldMetaData getVersionField(String version) {
		return versionFields.get(version);
	}

	private int getVersionType(String version) {
		AbstractFieldMetaData metaData = getVersionField(version);
		return metaData != null ? metaData.getType() : 0;
	}

	private int getVersionTypeSize(String version) {
		AbstractFieldMetaData metaData = getVersionField(version);
		return metaData != null ? metaData.getTypeSize() : 0;
	}

	private int getVersionValidationStyle(String version) {
		AbstractFieldMetaData metaData = getVersionField(version);
		return metaData != null ? metaData.getValidationStyle() : 0;
	}

	/**
	 * Returns an empty array instead of null for unknown versions, so callers can read length
	 * directly.
	 */
	private String[] getVersionValues(String version) {
		String[] result = null;
		AbstractFieldMetaData metaData = getVersionField(version);
		if (metaData != null) {
			result = metaData.getArrayOfValues();
		}
		return result != null ? result : new String[0];
	}

	public boolean isPreloaded() {
		// A field counts as preloaded when it has an entry under the version name Superset.
		return versionFields.containsKey("Superset");
	}

	public boolean fieldExistInLatestVersion() {
		return versionFields.containsKey(latestVersion);
	}

	public boolean fieldExistInUserDefinedVersion() {
		return versionFields.containsKey(USER_DEFINED_VERSION);
	}
}
