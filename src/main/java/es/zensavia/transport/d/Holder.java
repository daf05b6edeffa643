/*
 * Keeps one b instance, built at class initialization and shared with callers.
 */
package es.zensavia.transport.d;

final class Holder {

    private static final b instance = new b();

    static b getInstance() {
        return instance;
    }

}
