package jp.ne.talsalin.mail.template;

import a.a.a.a.a.f;
import mailstore.core.mime.store.MessageException;

import b.a.b.a.a_2;
import b.a.b.a.c_2;

import java.io.IOException;
import java.io.InputStream;

class TemplateParseListener implements c_2 {

    final TemplateFile owner;

    TemplateParseListener(TemplateFile owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(a_2 bd) {
    }

    @Override
    public void a(InputStream is) {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    @Override
    public void b(InputStream is) {
    }

    @Override
    public void c(InputStream is) {
    }

    @Override
    public void d() {
    }

    @Override
    public void e() {
    }

    @Override
    public void g() {
    }

    @Override
    public void f() {
    }

    @Override
    public void a(a_2 bd, InputStream is) throws IOException {
        try {
            owner.document = new f(is);
        } catch (MessageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void a(String line) {
        String[] parts = line.split(":", 2);
        if ("HTMLMail-Template-Version".equalsIgnoreCase(parts[0])) {
            owner.version = parts[1].trim();
        } else if ("HTMLMail-Template-Title".equalsIgnoreCase(parts[0])) {
            owner.title = owner.decodeTitle(parts[1].trim());
        }
    }
}
