/*
 * libmarkdown: the native side of nu.bi.binumarkdown.BinuMarkdown. Parses markdown with cmark-gfm
 * (tables, strikethrough, autolinks) into a tree of nu.bi.binumarkdown.MarkdownElement, and resolves
 * relative URLs.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cmark-gfm.h>
#include <cmark-gfm-core-extensions.h>

/* MarkdownElement.Type codes */
enum { AUTOLINK = 0, CODE_SPAN = 1, DOUBLE_EMPHASIS = 2, EMPHASIS = 3, IMAGE = 4, LINEBREAK = 5, LINK = 6,
       RAW_HTML_TAG = 7, TEXT = 9, STRIKETHROUGH = 10, BLOCK_CODE = 64, BLOCK_QUOTE = 65, BLOCK_HTML = 66,
       HEADER = 67, HRULE = 68, LIST = 69, LIST_ITEM = 70, PARAGRAPH = 71, TABLE = 72, TABLE_CELL = 73,
       TABLE_ROW = 74 };

static const struct { const char *name; int code; } TYPES[] = {
    {"paragraph", PARAGRAPH}, {"heading", HEADER}, {"block_quote", BLOCK_QUOTE}, {"code_block", BLOCK_CODE},
    {"html_block", BLOCK_HTML}, {"thematic_break", HRULE}, {"list", LIST}, {"item", LIST_ITEM},
    {"table", TABLE}, {"table_header", TABLE_ROW}, {"table_row", TABLE_ROW}, {"table_cell", TABLE_CELL},
    {"text", TEXT}, {"softbreak", TEXT}, {"linebreak", LINEBREAK}, {"emph", EMPHASIS},
    {"strong", DOUBLE_EMPHASIS}, {"code", CODE_SPAN}, {"strikethrough", STRIKETHROUGH}, {"link", LINK},
    {"image", IMAGE}, {"html_inline", RAW_HTML_TAG}};

typedef struct {
    JNIEnv *env;
    const char *base;
    jclass elemCls, strCls;
    jmethodID init, addAttr, setChldn, setParent, strInit, getBytes;
    jstring utf8;
} Ctx;

/* A Java string from n bytes of UTF-8 (NewStringUTF takes modified UTF-8 only). */
static jstring jstr(Ctx *c, const char *s, size_t n) {
    JNIEnv *env = c->env;
    jbyteArray b = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) s);
    jstring r = (*env)->NewObject(env, c->strCls, c->strInit, b, c->utf8);
    (*env)->DeleteLocalRef(env, b);
    return r;
}

/* The UTF-8 bytes of a Java string, NUL-terminated; free() them. */
static char *cstr(Ctx *c, jstring s) {
    JNIEnv *env = c->env;
    jbyteArray b = s ? (*env)->CallObjectMethod(env, s, c->getBytes, c->utf8) : NULL;
    jsize n = b ? (*env)->GetArrayLength(env, b) : 0;
    char *r = malloc(n + 1);
    if (b)
        (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, b);
    return r;
}

static int init(Ctx *c, JNIEnv *env) {
    c->env = env;
    c->strCls = (*env)->FindClass(env, "java/lang/String");
    c->strInit = (*env)->GetMethodID(env, c->strCls, "<init>", "([BLjava/lang/String;)V");
    c->getBytes = (*env)->GetMethodID(env, c->strCls, "getBytes", "(Ljava/lang/String;)[B");
    c->utf8 = (*env)->NewStringUTF(env, "UTF-8");
    c->elemCls = (*env)->FindClass(env, "nu/bi/binumarkdown/MarkdownElement");
    if (!c->elemCls)
        return 0;
    c->init = (*env)->GetMethodID(env, c->elemCls, "<init>", "(Ljava/lang/String;I)V");
    c->addAttr = (*env)->GetMethodID(env, c->elemCls, "addAttr", "(Ljava/lang/String;Ljava/lang/String;)V");
    c->setChldn = (*env)->GetMethodID(env, c->elemCls, "setChldn", "([Lnu/bi/binumarkdown/MarkdownElement;)V");
    c->setParent = (*env)->GetMethodID(env, c->elemCls, "setParent", "(Lnu/bi/binumarkdown/MarkdownElement;)V");
    return !(*env)->ExceptionCheck(env);
}

/* href resolved against base (RFC 3986 in short: scheme, "//host", "/path", "?query", "#fragment",
 * a relative path with leading "./" and "../"); malloc'd. */
static char *resolve(const char *base, const char *href) {
    char *out = malloc(strlen(base) + strlen(href) + 2);
    const char *p = href;
    while (isalnum((unsigned char) *p) || *p == '+' || *p == '-' || *p == '.')
        p++;
    if ((p > href && isalpha((unsigned char) *href) && *p == ':') || !*base) {
        strcpy(out, href);
        return out;
    }
    const char *colon = strchr(base, ':');
    size_t s = colon && colon < base + strcspn(base, "/?#") ? (size_t) (colon - base + 1) : 0;
    size_t h = strncmp(base + s, "//", 2) ? s : s + 2 + strcspn(base + s + 2, "/?#");
    size_t q = strcspn(base, "?#"), keep;
    if (href[0] == '/')
        keep = href[1] == '/' ? s : h;
    else if (href[0] == '?')
        keep = q;
    else if (href[0] == '#' || !href[0])
        keep = strcspn(base, "#");
    else {
        keep = h;
        for (size_t i = h; i < q; i++)
            if (base[i] == '/')
                keep = i + 1;
        for (;;) {
            if (!strncmp(href, "./", 2)) {
                href += 2;
            } else if (!strncmp(href, "../", 3)) {
                href += 3;
                while (keep > h + 1 && base[keep - 2] != '/')
                    keep--;
                if (keep > h + 1)
                    keep--;
            } else {
                break;
            }
        }
    }
    memcpy(out, base, keep);
    out[keep] = 0;
    if (keep == h && href[0] != '/' && href[0] != '?' && href[0] != '#' && href[0])
        strcat(out, "/");
    strcat(out, href);
    return out;
}

static int code_of(cmark_node *n) {
    const char *name = cmark_node_get_type_string(n);
    for (size_t i = 0; i < sizeof TYPES / sizeof TYPES[0]; i++)
        if (!strcmp(name, TYPES[i].name))
            return TYPES[i].code;
    return -1;
}

/* A link whose only child is text equal to its url, as autolinks are. */
static int is_autolink(cmark_node *n) {
    cmark_node *t = cmark_node_first_child(n);
    return t && !cmark_node_next(t) && cmark_node_get_type(t) == CMARK_NODE_TEXT
           && cmark_node_get_url(n) && !strcmp(cmark_node_get_literal(t), cmark_node_get_url(n));
}

/* Mapped nodes, less the empty text nodes that the autolink extension leaves. */
static int kept(cmark_node *n) {
    return code_of(n) >= 0 && !(cmark_node_get_type(n) == CMARK_NODE_TEXT && !*cmark_node_get_literal(n));
}

/* The nodes that become n's children: the paragraphs of a tight list's items give their inlines
 * directly (as cmark's own HTML renderer drops their <p>); images and autolinks have none. */
static int kids(cmark_node *n, cmark_node **out) {
    int k = 0, code = code_of(n);
    if (code == IMAGE || (code == LINK && is_autolink(n)))
        return 0;
    int tight = code == LIST_ITEM && cmark_node_get_list_tight(cmark_node_parent(n));
    for (cmark_node *ch = cmark_node_first_child(n); ch; ch = cmark_node_next(ch)) {
        if (tight && cmark_node_get_type(ch) == CMARK_NODE_PARAGRAPH) {
            for (cmark_node *g = cmark_node_first_child(ch); g; g = cmark_node_next(g))
                if (kept(g)) {
                    if (out)
                        out[k] = g;
                    k++;
                }
        } else if (kept(ch)) {
            if (out)
                out[k] = ch;
            k++;
        }
    }
    return k;
}

static jobject element(Ctx *c, const char *text, int code, jobject parent) {
    JNIEnv *env = c->env;
    jstring t = jstr(c, text, strlen(text));
    jobject e = (*env)->NewObject(env, c->elemCls, c->init, t, code);
    (*env)->DeleteLocalRef(env, t);
    if (parent)
        (*env)->CallVoidMethod(env, e, c->setParent, parent);
    return e;
}

static void attr(Ctx *c, jobject e, const char *name, const char *value) {
    JNIEnv *env = c->env;
    jstring k = jstr(c, name, strlen(name)), v = jstr(c, value, strlen(value));
    (*env)->CallVoidMethod(env, e, c->addAttr, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static jobjectArray build_all(Ctx *c, cmark_node **nodes, int n, jobject parent);

/* Leaves (text, code span, raw html) hold their text; a soft break is the text "\n"; code and html
 * blocks hold theirs in one text child; every other element has the text "". */
static jobject build(Ctx *c, cmark_node *n, jobject parent) {
    JNIEnv *env = c->env;
    int code = code_of(n);
    cmark_node_type type = cmark_node_get_type(n);
    const char *lit = cmark_node_get_literal(n);
    int leaf = code == TEXT || code == CODE_SPAN || code == RAW_HTML_TAG;
    if (code == LINK && is_autolink(n))
        code = AUTOLINK;
    jobject e = element(c, type == CMARK_NODE_SOFTBREAK ? "\n" : leaf && lit ? lit : "", code, parent);
    char buf[16];
    if (code == HEADER) {
        snprintf(buf, sizeof buf, "%d", cmark_node_get_heading_level(n));
        attr(c, e, "level", buf);
    } else if (code == LIST) {
        attr(c, e, "flags", cmark_node_get_list_type(n) == CMARK_ORDERED_LIST ? "1" : "0");
    } else if (code == LINK || code == AUTOLINK || code == IMAGE) {
        const char *u = cmark_node_get_url(n);
        char *url = resolve(c->base, u ? u : "");
        attr(c, e, "link", url);
        free(url);
    }
    jobjectArray arr;
    if (code == BLOCK_CODE || code == BLOCK_HTML) {
        arr = (*env)->NewObjectArray(env, 1, c->elemCls, NULL);
        jobject t = element(c, lit ? lit : "", TEXT, e);
        (*env)->SetObjectArrayElement(env, arr, 0, t);
        (*env)->DeleteLocalRef(env, t);
    } else {
        int k = kids(n, NULL);
        cmark_node **nodes = malloc((k + 1) * sizeof *nodes);
        kids(n, nodes);
        arr = build_all(c, nodes, k, e);
        free(nodes);
    }
    (*env)->CallVoidMethod(env, e, c->setChldn, arr);
    (*env)->DeleteLocalRef(env, arr);
    return e;
}

static jobjectArray build_all(Ctx *c, cmark_node **nodes, int n, jobject parent) {
    JNIEnv *env = c->env;
    jobjectArray arr = (*env)->NewObjectArray(env, n, c->elemCls, NULL);
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject e = build(c, nodes[i], parent);
        (*env)->SetObjectArrayElement(env, arr, i, e);
        (*env)->DeleteLocalRef(env, e);
    }
    return arr;
}

JNIEXPORT jobjectArray JNICALL
Java_nu_bi_binumarkdown_BinuMarkdown_parseMarkdown(JNIEnv *env, jclass cls, jstring baseUrl, jstring markdown) {
    Ctx c;
    if (!init(&c, env))
        return NULL;
    char *base = cstr(&c, baseUrl), *text = cstr(&c, markdown);
    c.base = base;
    cmark_gfm_core_extensions_ensure_registered();
    cmark_parser *parser = cmark_parser_new(CMARK_OPT_DEFAULT);
    const char *exts[] = {"table", "strikethrough", "autolink"};
    for (int i = 0; i < 3; i++) {
        cmark_syntax_extension *ext = cmark_find_syntax_extension(exts[i]);
        if (ext)
            cmark_parser_attach_syntax_extension(parser, ext);
    }
    cmark_parser_feed(parser, text, strlen(text));
    cmark_node *doc = cmark_parser_finish(parser);
    int k = kids(doc, NULL);
    cmark_node **nodes = malloc((k + 1) * sizeof *nodes);
    kids(doc, nodes);
    jobjectArray result = build_all(&c, nodes, k, NULL);
    free(nodes);
    cmark_node_free(doc);
    cmark_parser_free(parser);
    free(base);
    free(text);
    return result;
}

JNIEXPORT jstring JNICALL
Java_nu_bi_binumarkdown_BinuMarkdown_getAbsUrl(JNIEnv *env, jclass cls, jstring baseUrl, jstring href) {
    Ctx c;
    if (!init(&c, env))
        return NULL;
    char *base = cstr(&c, baseUrl), *h = cstr(&c, href), *url = resolve(base, h);
    jstring r = jstr(&c, url, strlen(url));
    free(base);
    free(h);
    free(url);
    return r;
}
