/*
 * Reads optional, app-specific settings from string resources that are looked up by name at
 * runtime, so a build that lacks a resource still works. Every getter repeats the same steps: look
 * up the resource id, return a fixed default when the id is 0, and otherwise read the string and
 * convert it. Boolean flags are true only when the text is exactly "true". Enum settings go
 * through LoginType.fromValue or RoundingType.fromValue. The class keeps no state beyond the
 * context it is given, so calls can come in any order.
 */
package app.config

import android.content.Context
import com.parkgenius.ParkGenius.R

/**
 * Nothing is cached, so every call reads the resources again.
 */
class AppConfig(private val appContext: Context) {

  fun getCountryIso(): String {
    val resourceId = appContext.resources.getIdentifier("countryIso", "string", appContext.packageName)

    // getIdentifier returns 0 when no string resource has that name, which selects the default.
    return if (resourceId == 0) {
      "US"
    } else {
      appContext.resources.getString(resourceId)
    }
  }

  /**
   * Both the lookup and the label text go through the given context, so the label comes from that
   * context's resources.
   */
  fun getLocationLabel(context: Context = appContext): String {
    val resourceId =
      context.resources.getIdentifier("locationType", "string", context.packageName)

    return if (resourceId == 0) {
      // A missing resource and any unrecognized value both fall back to the zone label.
      context.getString(R.string.zone)
    } else when (context.resources.getString(resourceId)) {
      "lot" -> context.getString(R.string.lot)
      "location" -> context.getString(R.string.location)
      "location_id" -> context.getString(R.string.location_id)
      else -> context.getString(R.string.zone)
    }
  }

  fun getMoneyRoundingNearestValue() : Float {
    val resourceId = appContext.resources.getIdentifier("moneyRoundingNearestValue", "string", appContext.packageName)

    return if (resourceId == 0) {
      1f
    } else {
      // toFloat throws NumberFormatException on text that is not a number; for example, "0.05"
      // gives 0.05f.
      appContext.resources.getString(resourceId).toFloat()
    }
  }

  fun getMoneyRoundingType() : RoundingType {
    val resourceId = appContext.resources.getIdentifier("moneyRoundingType", "string", appContext.packageName)

    return if (resourceId == 0) {
      RoundingType.NONE
    } else {
      val text = appContext.resources.getString(resourceId)
      // Any text other than "down", "up" or "normal" becomes NONE.
      RoundingType.fromValue(text)
    }
  }

  fun isNearbyZonesDefault(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("nearbyZonesDefaultValue", "string", appContext.packageName)

    return if (resourceId == 0) {
      true
    } else {
      // Unlike the other flags, this one defaults to true, and the comparison is case-sensitive,
      // so "True" gives false.
      appContext.resources.getString(resourceId) == "true"
    }
  }

  fun getPciRegion(): String {
    val resourceId =
      appContext.resources.getIdentifier("pciRegion", "string", appContext.packageName)

    return if (resourceId == 0) {
      "us"
    } else {
      appContext.resources.getString(resourceId)
    }
  }

  fun getLoginType(): LoginType {
    val resourceId =
      appContext.resources.getIdentifier("loginType", "string", appContext.packageName)

    return if (resourceId == 0) {
      LoginType.BOTH
    } else {
      val text = appContext.resources.getString(resourceId)
      // Any text other than "phone" or "email" becomes BOTH.
      LoginType.fromValue(text)
    }
  }

  fun isShowAlphanumericForEnterZone(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("showAlphanumericForEnterZoneDefaultValue", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  fun isShowReceiveCodeScreen(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("showReceiveCodeScreen", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  /**
   * Returns null only when the resource is missing; a present but empty string is returned as is.
   */
  fun getSingleZone(): String? {
    val resourceId =
      appContext.resources.getIdentifier("singleZone", "string", appContext.packageName)

    return if (resourceId == 0) {
      null
    } else {
      appContext.resources.getString(resourceId)
    }
  }

  fun isTermsScreenBeforeGetStartedScreen(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("isTermsScreenBeforeGetStartedScreen", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  fun isSkipPrivacyPolicyScreen(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("skipPrivacyPolicyScreen", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  fun isSetupProfileScreenDuringOnboarding(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("setupProfileScreenDuringOnboarding", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  fun isUseSeparateTermsAndPolicyScreens(): Boolean {
    val resourceId =
      appContext.resources.getIdentifier("useSeparateTermsAndPolicyScreens", "string", appContext.packageName)

    return if (resourceId == 0) {
      false
    } else {
      appContext.resources.getString(resourceId) == "true"
    }
  }

  companion object

}
