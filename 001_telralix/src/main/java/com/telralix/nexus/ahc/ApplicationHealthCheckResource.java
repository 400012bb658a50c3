/*
 * Serves the internal UI's Application Health Check endpoints as JSON, and every method requires
 * an authenticated subject. The PUT records acceptance of the terms of service through
 * EulaService. The POST refuses to hand a request to AssetAnalyzer until that acceptance exists.
 * The GET assembles defaults for the UI form: the acceptance status, the current user's email, and
 * the component's assets with one of them preselected.
 */
package com.telralix.nexus.ahc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.ahc.internal.AhcParamsXO;
import com.telralix.nexus.ahc.internal.AssetAnalyzer;
import com.telralix.nexus.ahc.internal.ComponentHelper;
import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(ApplicationHealthCheckResource.RESOURCE_PATH)
public class ApplicationHealthCheckResource
    extends ComponentSupport
    implements Resource
{
  /**
   * IQApplicationHealthCheckResource serves a nested path beneath this one.
   */
  public static final String RESOURCE_PATH = "internal/ui/ahc";

  private final SecuritySystem securitySystem;

  private final EulaService eulaService;

  private final AssetAnalyzer assetAnalyzer;

  private final ComponentHelper componentHelper;

  private final ObjectMapper objectMapper;

  @Inject
  public ApplicationHealthCheckResource(final SecuritySystem securitySystem,
                                        final EulaService eulaService,
                                        final AssetAnalyzer assetAnalyzer,
                                        final ComponentHelper componentHelper,
                                        final ObjectMapper objectMapper)
  {
    // A null collaborator fails with NullPointerException when the resource is constructed, not on
    // the first request.
    this.securitySystem = checkNotNull(securitySystem);
    this.eulaService = checkNotNull(eulaService);
    this.assetAnalyzer = checkNotNull(assetAnalyzer);
    this.componentHelper = checkNotNull(componentHelper);
    this.objectMapper = checkNotNull(objectMapper);
  }

  @POST
  @RequiresAuthentication
  public void analyzeAsset(final AhcRequestXO ahcRequestXO) {
    // When the terms are not accepted, checkState throws IllegalStateException with this message
    // and analyze is never called.
    checkState(eulaService.isEulaAccepted(),
        "The terms of service must be accepted before utilizing Application Health Check functionality");
    assetAnalyzer.analyze(ahcRequestXO);
  }

  @GET
  @RequiresAuthentication
  public AhcParamsXO getPredefinedValues(
      @QueryParam("component") String componentModelString)
  {
    final AhcParamsXO ahcParamsXO = new AhcParamsXO();

    // Set before any step that can fail, so the flag is returned even when the component string
    // cannot be parsed.
    ahcParamsXO.tosAccepted = eulaService.isEulaAccepted();

    final Subject subject = SecurityUtils.getSubject();
    // emailAddress stays unset when the subject is not authenticated or the user lookup throws
    // UserNotFoundException; that failure is logged only at debug level.
    if (subject.isAuthenticated()) {
      try {
        final User user = securitySystem.currentUser();
        ahcParamsXO.emailAddress = user.getEmailAddress();
      }
      catch (final UserNotFoundException e) {
        log.debug("Could not determine email address for current user");
      }
    }

    try {
      // componentModelString carries a JSON-encoded ComponentXO. Malformed JSON raises a Jackson
      // exception, which is an IOException and lands in the catch below.
      final ComponentXO componentXO = objectMapper.readValue(componentModelString, ComponentXO.class);
      ahcParamsXO.assetMap = componentHelper.getAssetIdToFilename(componentXO);

      // selectedAsset is null only on the first pass, so only the first entry in the map's
      // iteration order is used. With an empty map, selectedAsset and reportLabel both stay unset.
      for (final Map.Entry<String, String> mapEntry : ahcParamsXO.assetMap.entrySet()) {
        if (ahcParamsXO.selectedAsset == null) {
          ahcParamsXO.selectedAsset = mapEntry.getKey();
          ahcParamsXO.reportLabel = mapEntry.getValue();
        }
      }
    }
    catch (final IOException e) {
      // On a parse failure the params filled so far (terms flag and email) are still returned,
      // with assetMap never assigned here.
      log.error(e.toString());
    }

    return ahcParamsXO;
  }

  @PUT
  @RequiresAuthentication
  public void acceptTermsOfService() {
    // There is no check beyond authentication, so any authenticated user can record acceptance.
    eulaService.acceptEula();
  }
}
