package es.zensavia.transport.a;

import java.util.Locale;

/**
 * Имена схем URL, которые обслуживают обработчики пакетов a и b
 */
public class Protocols {

    /**
     * Возвращает схему URL с заданным именем (java.net.URL хранит схемы в нижнем регистре)
     */
    public static String scheme(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
