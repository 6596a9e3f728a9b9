package io.gitee.malbolge.servlet;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.func.VoidFunc0;

import io.gitee.malbolge.api.SpringApi;
import io.gitee.malbolge.bind.Complex;
import io.gitee.malbolge.thread.ThreadContext;
import io.gitee.malbolge.thread.ThreadState;
import io.gitee.malbolge.util.Dependent;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the per-thread state of one pass through the interceptor chain, plus the request
 * attributes that outlive that pass. init(request, response, runnable) fills the thread locals and
 * starts the chain; each next() advances one interceptor and, at the end, runs the completion;
 * clear() must then follow on the same thread. Data needed after the thread is released, such as
 * the complex parameters, the exception and a paused thread state, is kept in request attributes
 * under keys prefixed with this class name.
 */
enum HttpContext {

    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(HttpContext.class);

    final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

    final ThreadLocal<VoidFunc0> complete = new ThreadLocal<>();

    final ThreadLocal<Integer> index = new ThreadLocal<>();

    /**
     * Loaded once, when the enum is initialised, and sorted by Dependent.sequence; every request
     * shares this list.
     */
    final List<HttpInterceptor> interceptors = Dependent.sequence(SpringApi.spiLoad(HttpInterceptor.class));

    private static final String EXCEPTION = HttpContext.class.getName() + ".exception";

    private static final String COMPLEX = HttpContext.class.getName() + ".complex";

    private static final String RESULT = HttpContext.class.getName() + ".result";

    private static final String STATE = HttpContext.class.getName() + ".state";

    /**
     * Touching INSTANCE forces the SPI load during filter setup rather than on the first request.
     */
    static void init() {
        for (HttpInterceptor interceptor : INSTANCE.interceptors) {
            log.debug("interceptor: {}", interceptor);
        }
    }

    static void init(HttpServletRequest request, HttpServletResponse response, VoidFunc0 runnable) throws Exception {
        INSTANCE.request.set(request);
        INSTANCE.response.set(response);
        INSTANCE.complete.set(runnable);
        // Position 0 means the first next() call runs interceptors.get(0). Every interceptor's
        // init hook runs before that.
        INSTANCE.index.set(0);
        for (HttpInterceptor interceptor : INSTANCE.interceptors) {
            interceptor.init();
        }
        INSTANCE.next();
    }

    static void clear() {
        for (HttpInterceptor interceptor : INSTANCE.interceptors) {
            interceptor.clear();
        }
        INSTANCE.request.remove();
        INSTANCE.response.remove();
        INSTANCE.complete.remove();
        INSTANCE.index.remove();
    }

    void next() throws Exception {
        Assert.notNull(complete.get(), "非intercept()方法执行范围内，禁止调用");
        // The index is read and bumped before dispatch, and the calls nest. With two interceptors:
        // next() runs #0 with index 1; #0's next() runs #1 with index 2; #1's next() sees i = 2 =
        // size and runs the completion.
        int i = index.get();
        index.set(i + 1);
        if (i < interceptors.size()) {
            HttpInterceptor interceptor = interceptors.get(i);
            interceptor.intercept();
        } else {
            VoidFunc0 done = complete.get();
            // Removed before the call, so any later next() in this request fails the assertion
            // instead of running the filter chain a second time.
            complete.remove();
            done.call();
        }
    }

    static void exception(ServletRequest request, Throwable throwable) {
        request.setAttribute(EXCEPTION, throwable);
    }

    static Throwable exception(ServletRequest request) {
        return (Throwable) request.getAttribute(EXCEPTION);
    }

    static void complex(ServletRequest request, Complex complex) {
        request.setAttribute(COMPLEX, complex);
    }

    static Complex complex(ServletRequest request) {
        return (Complex) request.getAttribute(COMPLEX);
    }

    static void result(ServletRequest request, Object result) {
        request.setAttribute(RESULT, result);
    }

    static Object result(ServletRequest request) {
        return request.getAttribute(RESULT);
    }

    static void pause(ServletRequest request) {
        request.setAttribute(STATE, ThreadContext.pause());
    }

    static void resume(ServletRequest request) {
        try {
            ThreadState state = (ThreadState) request.getAttribute(STATE);
            if (state != null) {
                ThreadContext.resume(state);
            }
        } finally {
            // The attribute is dropped even if resume throws, so a stored state is restored at
            // most once.
            request.removeAttribute(STATE);
        }
    }
}
