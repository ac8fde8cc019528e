/*
 * One signing batch: a template id, how many documents were signed and the signing time, which
 * FootprintRecordTask sets in epoch seconds. Jackson names the JSON fields after the getters.
 */
package com.lorvetro.signarstandaloneintegrable.models.footprint;

public class Transaction {

    private final String template_id;
    private final Integer docs_firmados;
    private final Long fecha_firma;

    public Transaction(String template_id, Integer docs_firmados, Long fecha_firma) {
        this.template_id = template_id;
        this.docs_firmados = docs_firmados;
        this.fecha_firma = fecha_firma;
    }

    public String getTemplate_id() {
        return template_id;
    }

    public Integer getDocs_firmados() {
        return docs_firmados;
    }

    public Long getFecha_firma() {
        return fecha_firma;
    }
}
