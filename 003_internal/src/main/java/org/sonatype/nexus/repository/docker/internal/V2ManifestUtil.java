/*
 * Parses docker schema 1, schema 2 and OCI manifests and indexes into V2Manifest, taking the media
 * type from the content type or from the body. It computes manifest digests, hashing a signed
 * schema 1 manifest without its signatures. validateManifest checks a manifest's blobs and listed
 * manifests against the repository's DockerHostedFacet. mayDowngrade rewrites a schema 2 image
 * manifest as a signed schema 1 one for schema 1 clients: it fetches the configuration blob,
 * builds the V1 history in toSchema1 and signs in sign with the EC key made in the constructor.
 * shouldDowngrade repeats that decision without the rewrite.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.OCI_IMAGE_INDEX_V1;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.OCI_IMAGE_MANIFEST_V1;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_BLOB_IMAGE_FOREIGN_LAYER;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_LIST_SCHEMA_2;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_SCHEMA_1;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_SCHEMA_1_SIGNED;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_SCHEMA_2;

/**
 * Reads image manifests of every media type, computes their digests, checks them against a hosted
 * repository's content and downgrades schema 2 manifests to signed schema 1 ones.
 */
@Named
@Singleton
public class V2ManifestUtil
{
  /**
   * Unpadded URL-safe base64, as JWS uses; sign encodes with it and manifestDigest decodes the
   * protected header and formatTail with it.
   */
  private static final BaseEncoding BASE64URL = BaseEncoding.base64Url().omitPadding();

  /**
   * Made once per instance, so everything this instance downgrades is signed with the same jwk and
   * kid.
   */
  private final KeyPair signingKey;

  public V2ManifestUtil() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      // P-256, which the jwk's crv and the ES256 algorithm in sign rely on.
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      signingKey = generator.generateKeyPair();
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The sha256 digest of the manifest; for a signed schema 1 manifest, of its payload without the signatures.
   */
  public DockerDigest manifestDigest(final InputStreamSupplier manifest) throws IOException {
    byte[] bytes = read(manifest);
    byte[] payload = bytes;
    try {
      // Only a non-empty signatures array marks a signed manifest; any other input is hashed as it
      // is.
      JsonNode signatures = mapper.readTree(bytes).path("signatures");
      if (signatures.isArray() && signatures.size() > 0) {
        // Only the first signature's protected header is read; its formatLength and formatTail,
        // recorded by sign, rebuild exactly the pretty-printed bytes that were signed.
        JsonNode header = mapper.readTree(BASE64URL.decode(signatures.get(0).path("protected").asText()));
        // Example: formatLength 120 and a tail decoding to a newline and brace give the first 120
        // bytes plus those two, dropping the spliced-in signatures.
        byte[] head = Arrays.copyOf(bytes, header.path("formatLength").asInt());
        byte[] tail = BASE64URL.decode(header.path("formatTail").asText());
        payload = new byte[head.length + tail.length];
        System.arraycopy(head, 0, payload, 0, head.length);
        System.arraycopy(tail, 0, payload, head.length, tail.length);
      }
    }
    catch (JsonProcessingException | IllegalArgumentException e) {
      // not a signed manifest: the digest is of the bytes as they are
    }
    // HashCode prints lower-case hex, which the routes' digestHex pattern accepts.
    return new DockerDigest("sha256", HashAlgorithm.SHA256.function().hashBytes(payload).toString());
  }

  /**
   * Reads the manifest as the content type says, or as its body says when the type is generic JSON or absent.
   *
   * @throws V2Exception.ManifestInvalid when it is no manifest of a known type
   */
  public V2Manifest readManifest(final InputStreamSupplier manifest,
                                 final String name,
                                 @Nullable final String contentType) throws IOException
  {
    JsonNode root;
    // The stream is read whole; JSON syntax errors become ManifestInvalid, while read failures
    // stay IOExceptions.
    try {
      root = mapper.readTree(read(manifest));
    }
    catch (JsonProcessingException e) {
      throw new V2Exception.ManifestInvalid("manifest of " + name + " is not JSON");
    }
    // Empty input (a null tree), an array or a scalar is rejected before any field is read.
    if (root == null || !root.isObject()) {
      throw new V2Exception.ManifestInvalid("manifest of " + name + " is not a JSON object");
    }
    // Parameters after a semicolon, such as a charset, are dropped; the switch below compares
    // case-sensitively.
    String type = contentType == null ? "" : contentType.split(";")[0].trim();
    // Only generic JSON or no type defers to the body; any other unknown type ends in the default
    // case.
    if (type.isEmpty() || "application/json".equalsIgnoreCase(type)) {
      type = detectMediaType(root);
    }
    // asInt gives 0 for a missing field, which checkSchemaVersion then rejects as schemaVersion 0.
    int schemaVersion = root.path("schemaVersion").asInt();
    Map<String, Object> raw = mapper.convertValue(root, new TypeReference<Map<String, Object>>() { });
    switch (type) {
      case V2_MANIFEST_SCHEMA_1:
      case V2_MANIFEST_SCHEMA_1_SIGNED:
        checkSchemaVersion(schemaVersion, 1, name);
        List<V2Manifest.Descriptor> fsLayers = new ArrayList<>();
        for (JsonNode layer : root.path("fsLayers")) {
          // fsLayers lists the top layer first; inserting at index 0 reverses them to base first,
          // as getLayers promises: [top, mid, base] becomes [base, mid, top].
          fsLayers.add(0, new V2Manifest.Descriptor(null, layer.path("blobSum").asText(), null));
        }
        // Signed or unsigned follows the body's signatures field, not which of the two types the
        // caller gave.
        String schema1Type = root.has("signatures") ? V2_MANIFEST_SCHEMA_1_SIGNED : V2_MANIFEST_SCHEMA_1;
        return new V2Manifest(schema1Type, null, fsLayers, Collections.emptyList(), raw);
      case V2_MANIFEST_SCHEMA_2:
      case OCI_IMAGE_MANIFEST_V1:
        checkSchemaVersion(schemaVersion, 2, name);
        // A missing config yields a null descriptor, and a missing layers array iterates as empty,
        // giving no layers.
        return new V2Manifest(type, descriptor(root.path("config")), descriptors(root.path("layers")),
            Collections.emptyList(), raw);
      case V2_MANIFEST_LIST_SCHEMA_2:
      case OCI_IMAGE_INDEX_V1:
        checkSchemaVersion(schemaVersion, 2, name);
        return new V2Manifest(type, null, Collections.emptyList(), descriptors(root.path("manifests")), raw);
      default:
        throw new V2Exception.ManifestInvalid("unsupported manifest type " + type + " for " + name);
    }
  }

  /**
   * Checks that the repository holds the blobs of an image manifest (foreign layers aside) and the manifests of
   * a manifest list.
   *
   * @throws V2Exception.ManifestBlobUnknown naming the first one missing
   */
  public void validateManifest(final Repository repository,
                               final String name,
                               @Nullable final String tag,
                               final V2Manifest manifest)
  {
    DockerHostedFacet hosted = repository.facet(DockerHostedFacet.class);
    // Listed manifests are checked before blobs, so a list missing a child reports that child; a
    // list read by readManifest has no layers or config to check.
    for (V2Manifest.Descriptor child : manifest.getManifests()) {
      try {
        hosted.getManifestByDigest(name, digest(child));
      }
      catch (V2Exception.ManifestUnknownByDigest e) {
        throw new V2Exception.ManifestBlobUnknown(child.getDigest());
      }
    }
    List<V2Manifest.Descriptor> blobs = new ArrayList<>(manifest.getLayers());
    if (manifest.getConfig() != null) {
      blobs.add(manifest.getConfig());
    }
    for (V2Manifest.Descriptor blob : blobs) {
      // Foreign layers are skipped; schema 1 layers have no media type and so are checked.
      if (!V2_BLOB_IMAGE_FOREIGN_LAYER.equals(blob.getMediaType())) {
        try {
          hosted.getBlob(digest(blob));
        }
        catch (V2Exception.BlobNotFound e) {
          throw new V2Exception.ManifestBlobUnknown(blob.getDigest());
        }
      }
    }
  }

  /**
   * The manifest as a signed schema 1 manifest when the client asks for schema 1 and it is a schema 2 image
   * manifest, whose configuration blob the repository holds; else the content as it is.
   */
  public Content mayDowngrade(final Content content,
                              final String name,
                              @Nullable final String tag,
                              final V2Manifest.SchemaVersion schemaVersion,
                              final Repository repository) throws IOException
  {
    if (schemaVersion != V2Manifest.SchemaVersion.Schema1) {
      return content;
    }
    V2Manifest manifest = readManifest(content::openInputStream, name, content.getContentType());
    // Manifest lists, OCI manifests, schema 1 manifests and schema 2 manifests without a config
    // are returned unchanged.
    if (!V2_MANIFEST_SCHEMA_2.equals(manifest.getMediaType()) || manifest.getConfig() == null) {
      return content;
    }
    // For a proxy this may make the repository fetch and store the blob through configBlob; a
    // missing blob fails with BlobNotFound.
    byte[] config = read(configBlob(repository, name, digest(manifest.getConfig()))::openInputStream);
    byte[] schema1 = sign(toSchema1(name, tag, manifest, mapper.readTree(config)));
    Content downgraded = new Content(new BytesPayload(schema1, V2_MANIFEST_SCHEMA_1_SIGNED));
    // manifestDigest strips the signature again, so this digest covers only the payload and is the
    // same for the same manifest, though the protected header's time changes with each signing.
    downgraded.getAttributes().set("Docker-Content-Digest",
        manifestDigest(() -> new ByteArrayInputStream(schema1)).toString());
    return downgraded;
  }

  /**
   * Whether {@link #mayDowngrade} would make a schema 1 manifest of the content.
   */
  public boolean shouldDowngrade(final Content content, final String name, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    // Must stay in step with mayDowngrade's checks; no configuration blob is fetched here.
    if (schemaVersion != V2Manifest.SchemaVersion.Schema1) {
      return false;
    }
    V2Manifest manifest = readManifest(content::openInputStream, name, content.getContentType());
    return V2_MANIFEST_SCHEMA_2.equals(manifest.getMediaType()) && manifest.getConfig() != null;
  }

  /**
   * The digest of an image manifest's configuration blob.
   */
  public DockerDigest findConfigDigest(final Content content, final String name) throws IOException {
    V2Manifest.Descriptor config = readManifest(content::openInputStream, name, content.getContentType()).getConfig();
    // Schema 1 manifests and manifest lists have no config and fail here.
    if (config == null) {
      throw new V2Exception.ManifestInvalid("manifest of " + name + " has no config");
    }
    return digest(config);
  }

  /**
   * A hosted repository's blob; a proxy repository's through its own view, which fetches and stores it when missing.
   */
  private static Payload configBlob(final Repository repository, final String name, final DockerDigest digest)
      throws IOException
  {
    Optional<DockerHostedFacet> hosted = repository.optionalFacet(DockerHostedFacet.class);
    if (hosted.isPresent()) {
      return hosted.get().getBlob(digest);
    }
    Response response;
    try {
      // The GET goes through the repository's own view, so it takes the same routes and handling
      // as a client's request.
      response = repository.facet(ViewFacet.class).dispatch(new Request.Builder().action("GET")
          .path(DockerFacetUtils.blobAssetRequest(digest, name)).build());
    }
    catch (Exception e) {
      // Unchecked exceptions and IOExceptions pass through as they are; any other checked
      // exception is wrapped in an IOException.
      Throwables.throwIfUnchecked(e);
      Throwables.throwIfInstanceOf(e, IOException.class);
      throw new IOException(e);
    }
    // A non-success status or a missing payload both count as a missing blob.
    if (!response.getStatus().isSuccessful() || response.getPayload() == null) {
      throw new V2Exception.BlobNotFound(digest);
    }
    return response.getPayload();
  }

  private static String detectMediaType(final JsonNode root) {
    if (root.path("schemaVersion").asInt() == 1) {
      return root.has("signatures") ? V2_MANIFEST_SCHEMA_1_SIGNED : V2_MANIFEST_SCHEMA_1;
    }
    // An explicit mediaType wins even when unknown, and readManifest then rejects it.
    if (root.hasNonNull("mediaType")) {
      return root.get("mediaType").asText();
    }
    // Without a mediaType, a manifests field marks an OCI index; anything else is read as an OCI
    // image manifest.
    return root.has("manifests") ? OCI_IMAGE_INDEX_V1 : OCI_IMAGE_MANIFEST_V1;
  }

  private static void checkSchemaVersion(final int actual, final int expected, final String name) {
    if (actual != expected) {
      throw new V2Exception.ManifestInvalid("manifest of " + name + " has schemaVersion " + actual);
    }
  }

  @Nullable
  private static V2Manifest.Descriptor descriptor(final JsonNode node) {
    if (!node.isObject()) {
      return null;
    }
    List<String> urls = null;
    // urls stays null when the field is absent, distinct from the empty list of a field that is
    // present but empty.
    if (node.has("urls")) {
      urls = new ArrayList<>();
      for (JsonNode url : node.get("urls")) {
        urls.add(url.asText());
      }
    }
    // asText(null) keeps a missing mediaType null, which validateManifest treats as not foreign; a
    // missing digest becomes an empty string.
    return new V2Manifest.Descriptor(node.path("mediaType").asText(null), node.path("digest").asText(), urls);
  }

  private static List<V2Manifest.Descriptor> descriptors(final JsonNode array) {
    List<V2Manifest.Descriptor> result = new ArrayList<>();
    for (JsonNode node : array) {
      result.add(descriptor(node));
    }
    return result;
  }

  private static DockerDigest digest(final V2Manifest.Descriptor descriptor) {
    DockerDigest digest = DockerDigest.parse(descriptor.getDigest());
    if (digest == null) {
      throw new V2Exception.ManifestInvalid("invalid digest " + descriptor.getDigest());
    }
    return digest;
  }

  /**
   * A schema 1 manifest of the image: the layers top first, each with a V1 entry whose id chains to its
   * parent's; the top entry carries the image configuration.
   */
  private static ObjectNode toSchema1(final String name,
                                      @Nullable final String tag,
                                      final V2Manifest manifest,
                                      final JsonNode config)
  {
    List<JsonNode> history = new ArrayList<>();
    // Steps marked empty_layer made no layer, so once they are dropped the i-th remaining step
    // pairs with the i-th layer, base first.
    for (JsonNode step : config.path("history")) {
      if (!step.path("empty_layer").asBoolean()) {
        history.add(step);
      }
    }
    List<V2Manifest.Descriptor> layers = manifest.getLayers();
    List<ObjectNode> entries = new ArrayList<>();
    String parent = null;
    for (int i = 0; i < layers.size(); i++) {
      ObjectNode entry = mapper.createObjectNode();
      // The top entry is the configuration without rootfs and history; lower entries get only
      // created and the step's created_by as their command.
      if (i == layers.size() - 1 && config.isObject()) {
        entry = ((ObjectNode) config.deepCopy()).without(Arrays.asList("rootfs", "history"));
      }
      else {
        // A missing step gives an empty node, so created falls back to the configuration's and the
        // command is empty.
        JsonNode step = i < history.size() ? history.get(i) : mapper.createObjectNode();
        entry.put("created", step.path("created").asText(config.path("created").asText()));
        entry.putObject("container_config").putArray("Cmd").add(step.path("created_by").asText(""));
      }
      // The id is the sha256 hex of the parent id, a space and the layer digest, with an empty
      // parent for the base. The base hashes a space and sha256:aa, the next layer the base id, a
      // space and sha256:bb, so the same layers always give the same ids.
      String id = HashAlgorithm.SHA256.function()
          .hashString((parent == null ? "" : parent) + " " + layers.get(i).getDigest(), StandardCharsets.UTF_8)
          .toString();
      entry.put("id", id);
      if (parent != null) {
        entry.put("parent", parent);
      }
      entries.add(entry);
      parent = id;
    }
    ObjectNode schema1 = mapper.createObjectNode();
    schema1.put("schemaVersion", 1);
    schema1.put("name", name);
    schema1.put("tag", tag);
    schema1.put("architecture", config.path("architecture").asText("amd64"));
    ArrayNode fsLayers = schema1.putArray("fsLayers");
    ArrayNode v1History = schema1.putArray("history");
    // Walking backwards lists the layers top first, as schema 1 expects, so fsLayers[0] is the top
    // layer and its history entry carries the configuration.
    for (int i = layers.size() - 1; i >= 0; i--) {
      fsLayers.addObject().put("blobSum", layers.get(i).getDigest());
      v1History.addObject().put("v1Compatibility", entries.get(i).toString());
    }
    return schema1;
  }

  /**
   * The manifest in JWS form: its pretty-printed payload with an ES256 signature spliced in before the closing
   * brace; the protected header keeps where it goes so that the payload can be recovered.
   */
  private byte[] sign(final ObjectNode manifest) throws IOException {
    byte[] payload = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(manifest);
    // formatLength starts at the last byte, the closing brace, and steps back over the whitespace
    // before it. For a payload ending in a bracket, a newline and a brace, the tail is the newline
    // and brace.
    int formatLength = payload.length - 1;
    while (formatLength > 0 && Character.isWhitespace(payload[formatLength - 1])) {
      formatLength--;
    }
    byte[] tail = Arrays.copyOfRange(payload, formatLength, payload.length);
    ObjectNode header = mapper.createObjectNode();
    header.put("formatLength", formatLength);
    header.put("formatTail", BASE64URL.encode(tail));
    header.put("time", Instant.now().toString());
    String protectedHeader = BASE64URL.encode(mapper.writeValueAsBytes(header));
    ECPublicKey key = (ECPublicKey) signingKey.getPublic();
    ObjectNode signature = mapper.createObjectNode();
    ObjectNode signatureHeader = signature.putObject("header");
    ObjectNode jwk = signatureHeader.putObject("jwk");
    jwk.put("crv", "P-256");
    jwk.put("kid", keyId(key));
    jwk.put("kty", "EC");
    // Coordinates are fixed 32-byte big-endian values, as the P-256 jwk needs.
    jwk.put("x", BASE64URL.encode(coordinate(key.getW().getAffineX())));
    jwk.put("y", BASE64URL.encode(coordinate(key.getW().getAffineY())));
    signatureHeader.put("alg", "ES256");
    try {
      // P1363 format yields the raw 64-byte r and s pair that JWS ES256 uses, not a DER sequence.
      Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
      signer.initSign(signingKey.getPrivate());
      // The JWS signing input: the protected header, a dot and the base64url of the whole payload,
      // which manifestDigest rebuilds.
      signer.update((protectedHeader + "." + BASE64URL.encode(payload)).getBytes(StandardCharsets.US_ASCII));
      signature.put("signature", BASE64URL.encode(signer.sign()));
    }
    catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    signature.put("protected", protectedHeader);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Splices the signatures in as the top object's last member: the payload up to formatLength, a
    // comma and the signatures field, then the tail.
    out.write(payload, 0, formatLength);
    out.write(",\n  \"signatures\" : ".getBytes(StandardCharsets.UTF_8));
    out.write(mapper.writeValueAsBytes(mapper.createArrayNode().add(signature)));
    out.write(tail);
    return out.toByteArray();
  }

  /**
   * The key's id: the base32 of the first 240 bits of the hash of its encoding, in groups of four.
   */
  private static String keyId(final ECPublicKey key) {
    // 30 bytes are 240 bits, which base32 turns into 48 characters with no padding; the lookbehind
    // split cuts after every fourth, giving 12 groups joined by colons.
    byte[] hash = Arrays.copyOf(HashAlgorithm.SHA256.function().hashBytes(key.getEncoded()).asBytes(), 30);
    return String.join(":", BaseEncoding.base32().omitPadding().encode(hash).split("(?<=\\G.{4})"));
  }

  private static byte[] coordinate(final BigInteger value) {
    // toByteArray may add a leading sign byte or give fewer than 32 bytes; copying the low bytes
    // right-aligned drops a 33-byte value's leading zero and pads a 31-byte one with a zero.
    byte[] bytes = value.toByteArray();
    byte[] fixed = new byte[32];
    int length = Math.min(bytes.length, 32);
    System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
    return fixed;
  }

  private static byte[] read(final InputStreamSupplier supplier) throws IOException {
    try (InputStream in = supplier.get()) {
      return ByteStreams.toByteArray(in);
    }
  }
}
