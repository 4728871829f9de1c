/*
 * Exposes REST endpoints under /extensions to list, add and delete manual extension registrations,
 * one at a time or in bulk. Each handler converts between API objects and the domain model with
 * its own ExtensionRegistrationConfigMapper and hands storage to the repository. Successful writes
 * return 200 with no body.
 */
package com.altatro.extensions.common.service;

import com.altatro.extensions.common.model.ExtensionConfig;
import com.altatro.extensions.registration.service.repository.ExtensionRegistrationRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/extensions")
@Tag(name = "Extensions")
public class ExtensionRegistrationController {

  private final ExtensionRegistrationRepository repository;
  /**
   * The mapper keeps no state; it is created in the constructor, not injected.
   */
  private final ExtensionRegistrationConfigMapper mapper;

  public ExtensionRegistrationController(ExtensionRegistrationRepository repository) {
    this.repository = repository;
    this.mapper = new ExtensionRegistrationConfigMapper();
  }

  /**
   * params = "page" routes only requests that carry a page parameter here, and the rest go to
   * listExtensions. ResponseEntity.of answers 404 when the repository returns an empty Optional
   * and otherwise 200 with the mapped page; e.g. ?page=2 without size uses size 100.
   */
  @GetMapping(params = "page")
  @Operation(
      summary = "List manual extension registrations.",
      description =
          "List manual agent registrations based on given `size`  and `page`  parameters.",
      security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
      value = {
        @ApiResponse(
            responseCode = "200",
            description = "List of selected manual extension registrations."),
        @ApiResponse(
            responseCode = "507",
            description =
                "Extension Registrations can not be persisted. Please check the configuration of the state provider."),
      })
  public ResponseEntity<ExtensionConfigsPageAO> listPagedExtensions(
      @RequestParam
          @Parameter(description = "Result page to return. Zero indexed.", example = "0")
          int page,
      @RequestParam(required = false, defaultValue = "100")
          @Parameter(description = "Optional size of the page to return, default 100", example = "100")
          int size) {
    return ResponseEntity.of(repository.load(page, size).map(mapper::mapToExtensionConfigsPageAO));
  }

  /**
   * Returns every registration unpaged; an empty list from the repository gives 200 with an empty
   * JSON array.
   */
  @GetMapping
  @Operation(
      summary = "List all manual extension registrations.",
      description = "List all manual agent registrations.",
      security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
          value = {
                  @ApiResponse(
                          responseCode = "200",
                          description = "List of manual extension registrations."),
                  @ApiResponse(
                          responseCode = "507",
                          description =
                                  "Extension Registrations can not be persisted. Please check the configuration of the state provider."),
          })
  public ResponseEntity<List<ExtensionConfigAO>> listExtensions() {
    return ResponseEntity.ok(mapper.mapToExtensionConfigAOs(repository.loadAll()));
  }

  /**
   * The body is validated before mapping and the mapped config is saved as is. 507 is the
   * documented storage failure status, the same status that
   * ExtensionRepositoryNotAccessibleException carries.
   */
  @PostMapping
  @Operation(
      summary = "Add a manual extension registration.",
      description =
          "The extension will be registered and persisted using the configured state provider. Registrations are persisted and will survive an agent restart.",
      security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
      value = {
        @ApiResponse(responseCode = "200", description = "Extension registered."),
        @ApiResponse(
            responseCode = "507",
            description =
                "Extension Registrations can not be persisted. Please check the configuration of the state provider."),
      })
  public ResponseEntity<Void> registerExtension(@RequestBody @Valid ExtensionConfigAO extension) {
    ExtensionConfig extensionConfig = mapper.mapToExtensionConfig(extension);
    repository.save(extensionConfig);
    return ResponseEntity.ok().build();
  }

  /**
   * The whole list is mapped before the single saveAll call, so an entry whose URL fails to parse
   * aborts the request before anything is stored.
   */
  @PostMapping("/bulk")
  @Operation(
          summary = "Register multiple extensions.",
          description =
                  "The extensions will be registered and persisted using the configured state provider. Registrations are persisted and will survive an agent restart.",
          security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
          value = {
                  @ApiResponse(responseCode = "200", description = "Extensions registered."),
                  @ApiResponse(
                          responseCode = "507",
                          description =
                                  "Extensions Registrations can not be persisted. Please check the configuration of the state provider."),
          })
  public ResponseEntity<Void> registerExtensions(@RequestBody @Valid List<ExtensionConfigAO> extensions) {
    List<ExtensionConfig> extensionConfigs = mapper.mapToExtensionConfigs(extensions);
    repository.saveAll(extensionConfigs);
    return ResponseEntity.ok().build();
  }

  /**
   * deleteAll is a primitive, so a missing parameter counts as false. Exactly one selector must be
   * given: no body with deleteAll=true clears everything, and a body with deleteAll false deletes
   * that registration or answers 404 if nothing matched.
   */
  @DeleteMapping
  @Operation(
      summary = "Delete manual extension registration(s).",
      description = "Can be used to delete all or a specific manual extension registration.",
      security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
      value = {
        @ApiResponse(responseCode = "200", description = "Extension deleted."),
        @ApiResponse(responseCode = "404", description = "Extension not found."),
        @ApiResponse(
            responseCode = "507",
            description =
                "Extension Registrations can not be persisted. Please check the configuration of the state provider."),
      })
  public ResponseEntity<Void> removeExtension(
      @RequestBody(required = false) @Valid ExtensionConfigAO extension,
      @RequestParam(required = false, name = "deleteAll")
          @Parameter(
              description =
                  "If set to true, all extension registrations will be deleted. The body needs to be omitted then.",
              example = "false")
          boolean deleteAll) {
    // A missing body maps to null, and the checks below use that to pick the case.
    ExtensionConfig extensionConfig = mapper.mapToExtensionConfig(extension);

    if (extensionConfig == null && deleteAll) {
      repository.deleteAll();
      return ResponseEntity.ok().build();
    }

    if (extensionConfig != null && !deleteAll) {
      // delete reports whether a matching registration existed, and false becomes 404.
      boolean deleted = repository.delete(extensionConfig);
      if (!deleted) {
        return ResponseEntity.notFound().build();
      }
      return ResponseEntity.ok().build();
    }
    // Reached when both a body and deleteAll=true are sent, or neither; e.g. DELETE /extensions
    // with no body and no parameter gives 400.
    return ResponseEntity.badRequest().build();
  }

  /**
   * Unlike the single delete, this never answers 404: the mapped list goes to deleteAll and the
   * reply is 200 unless an exception escapes.
   */
  @DeleteMapping("/bulk")
  @Operation(
          summary = "Delete multiple extension registration(s).",
          description = "Can be used to delete multiple extension registration.",
          security = @SecurityRequirement(name = "basicAuth"))
  @ApiResponses(
          value = {
                  @ApiResponse(responseCode = "200", description = "Extensions deleted."),
                  @ApiResponse(
                          responseCode = "507",
                          description =
                                  "Extension Registrations can not be persisted. Please check the configuration of the state provider."),
          })
  public ResponseEntity<Void> removeExtensions(@RequestBody @Valid List<ExtensionConfigAO> extensions) {
    List<ExtensionConfig> extensionConfigs = mapper.mapToExtensionConfigs(extensions);
    repository.deleteAll(extensionConfigs);
    return ResponseEntity.ok().build();
  }
}
