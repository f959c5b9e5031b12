/*
 * Static factory methods that return new builders for ad data, custom audiences and their join and
 * leave requests, trusted bidding data, measurement deletion requests, web source and trigger
 * registrations, and topics requests. Each builder method only constructs and returns the builder,
 * and the caller then sets fields and builds. Parameterless methods return empty builders. The web
 * methods pass their URI and list arguments straight to the builder constructors. No state is
 * kept, so calls may come in any order.
 */
package unnamed;

import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.net.Uri;

import java.util.List;

public final class AdServicesFactory {
    public static AdData.Builder newAdDataBuilder() {
        return new AdData.Builder();
    }

    public static CustomAudience.Builder newCustomAudienceBuilder() {
       return new CustomAudience.Builder();
   }

   public static JoinCustomAudienceRequest.Builder newJoinCustomAudienceRequestBuilder() {
       return new JoinCustomAudienceRequest.Builder();
   }

   public static LeaveCustomAudienceRequest.Builder newLeaveCustomAudienceRequestBuilder() {
       return new LeaveCustomAudienceRequest.Builder();
   }

    public static TrustedBiddingData.Builder newTrustedBiddingDataBuilder() {
        return new TrustedBiddingData.Builder();
    }

    /**
     * Creates a new builder for {@link DeletionRequest} objects.
     */
    public static DeletionRequest.Builder newDeletionRequestBuilder() {
        return new DeletionRequest.Builder();
    }

    /**
     * The source URI is a constructor argument of the builder, so the caller supplies it before
     * setting any other field.
     */
    public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    /**
     * The raw list should hold WebSourceParams objects, such as those from
     * newWebSourceParamsBuilder, and topOriginUri names the top-level origin.
     */
    public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(List sourceParams,
           Uri topOriginUri) {
        return new WebSourceRegistrationRequest.Builder(sourceParams, topOriginUri);
    }

    public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri triggerUri) {
        return new WebTriggerParams.Builder(triggerUri);
    }

    /**
     * The raw list should hold WebTriggerParams objects, such as those from
     * newWebTriggerParamsBuilder.
     */
    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
            List webTriggerParams, Uri destination) {
        return new WebTriggerRegistrationRequest.Builder(webTriggerParams, destination);
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * These methods take no arguments, return nothing and have no effect.
     */
    public static void doNothing() {}

    public static void doNothing2() {}

    public static void doNothing3() {}

    public static void doNothing4() {}

    public static void doNothing5() {}
}
