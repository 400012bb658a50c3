// Stand-in for the host's proxy facet base: the get pipeline of a proxy repository. Cached content is served while
// its cache controller calls it fresh; otherwise it is fetched from the remote URL (asking whether a stale copy is
// still current by its ETag) through execute and createContent, and stored. A remote that cannot be reached leaves
// the stale copy served. Storage calls run in a unit of work, as the host's method interception does. The datastore
// twin, ContentProxyFacetSupport, shares this pipeline.
package org.sonatype.nexus.repository.proxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.cache.CacheControllerHolder;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.Operations;

/**
 * A proxy repository's content: the {@code proxy} section gives {@code remoteUrl} and the maximum ages in minutes
 * of content and metadata ({@code contentMaxAge}, {@code metadataMaxAge}; default a day, negative never stale).
 */
public abstract class ProxyFacetSupport
    extends FacetSupport
{
  protected CacheControllerHolder cacheControllerHolder;

  private URI remoteUrl;

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    NestedAttributesMap proxy = configuration.attributes("proxy");
    String url = proxy.require("remoteUrl", String.class);
    remoteUrl = URI.create(url.endsWith("/") ? url : url + "/");
    cacheControllerHolder = new CacheControllerHolder(new CacheController(maxAge(proxy, "contentMaxAge")),
        new CacheController(maxAge(proxy, "metadataMaxAge")));
  }

  private static int maxAge(final NestedAttributesMap proxy, final String key) {
    Object value = proxy.get(key);
    return value == null ? 1440 : Integer.parseInt(value.toString());
  }

  public URI getRemoteUrl() {
    return remoteUrl;
  }

  /**
   * The content of the request: the cached copy while fresh, else from the remote.
   */
  @Nullable
  public Content get(final Context context) throws IOException {
    Content cached = inUnitOfWork(() -> getCachedContent(context));
    if (cached != null && !getCacheController(context).isStale(cached.getAttributes().get(CacheInfo.class))) {
      return cached;
    }
    return doGet(context, cached);
  }

  @Nullable
  protected Content doGet(final Context context, @Nullable final Content stale) throws IOException {
    Content remote;
    try {
      remote = fetch(getUrl(context), context, stale);
    }
    catch (IOException e) {
      if (stale == null) {
        throw e;
      }
      log.warn("Serving stale {}: {}", context.getRequest().getPath(), e.toString());
      return stale;
    }
    if (remote == null) {
      CacheInfo cacheInfo = new CacheInfo(DateTime.now());
      inUnitOfWork(() -> {
        indicateVerified(context, stale, cacheInfo);
        return null;
      });
      return stale;
    }
    return inUnitOfWork(() -> store(context, remote));
  }

  /**
   * Fetches the URL, relative to the remote URL, without looking at or filling the cache.
   *
   * @return the content, or null when the remote says that the stale copy is current
   * @throws IOException when the remote answers with another status
   */
  @Nullable
  protected Content fetch(final String url, final Context context, @Nullable final Content stale)
      throws IOException
  {
    HttpGet request = new HttpGet(remoteUrl.resolve(url));
    String etag = stale == null ? null : stale.getAttributes().get(Content.CONTENT_ETAG, String.class);
    if (etag != null) {
      request.addHeader("If-None-Match", '"' + etag + '"');
    }
    HttpResponse response = execute(context, facet(HttpClientFacet.class).getHttpClient(), request);
    int status = response.getStatusLine().getStatusCode();
    if (status == HttpStatus.SC_NOT_MODIFIED && stale != null) {
      HttpClientUtils.closeQuietly(response);
      return null;
    }
    if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
      HttpClientUtils.closeQuietly(response);
      throw new IOException("Remote " + request.getURI() + " answered " + response.getStatusLine());
    }
    return createContent(context, response);
  }

  protected HttpResponse execute(final Context context, final HttpClient httpClient, final HttpRequestBase request)
      throws IOException
  {
    return httpClient.execute(request);
  }

  /**
   * The response's body with its content type, its ETag (unquoted) and cache info of now.
   */
  protected Content createContent(final Context context, final HttpResponse response) {
    try {
      HttpEntity entity = response.getEntity();
      Header type = entity == null ? null : entity.getContentType();
      byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
      Content content = new Content(new BytesPayload(bytes, type == null ? null : type.getValue()));
      Header etag = response.getFirstHeader("ETag");
      if (etag != null) {
        content.getAttributes().set(Content.CONTENT_ETAG, etag.getValue().replace("\"", ""));
      }
      content.getAttributes().set(CacheInfo.class, new CacheInfo(DateTime.now()));
      return content;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    finally {
      HttpClientUtils.closeQuietly(response);
    }
  }

  @Nullable
  protected abstract Content getCachedContent(Context context) throws IOException;

  protected abstract Content store(Context context, Content content) throws IOException;

  protected abstract void indicateVerified(Context context, Content content, CacheInfo cacheInfo) throws IOException;

  protected abstract CacheController getCacheController(Context context);

  protected abstract String getUrl(Context context);

  /**
   * Runs storage work as the storage needs it: here in a unit of work of the orient storage.
   */
  protected <T> T inUnitOfWork(final Operations.Work<T, IOException> work) throws IOException {
    return TransactionalStoreMetadata.operation.withDb(facet(StorageFacet.class).txSupplier()).call(work);
  }
}
