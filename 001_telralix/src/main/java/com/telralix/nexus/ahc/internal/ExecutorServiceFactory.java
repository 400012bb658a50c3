package com.telralix.nexus.ahc.internal;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Makes the executors that run application analyses: a few worker threads and a bounded queue of pending
 * analyses, which refuses more when full.
 */
@Named
@Singleton
public class ExecutorServiceFactory
{
  private static final int THREADS = 2;

  private static final int MAX_PENDING = 50;

  /**
   * @return a new executor on every call
   */
  public ExecutorService newExecutorService() {
    return new ThreadPoolExecutor(THREADS, THREADS, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_PENDING),
        new ThreadFactoryBuilder().setNameFormat("ahc-analysis-%d").setDaemon(true).build(),
        new ThreadPoolExecutor.AbortPolicy());
  }
}
