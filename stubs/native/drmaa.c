/*
 * Stand-in for a grid engine's native DRMAA 1.0 library (libdrmaa). No grid master is behind it:
 * each job runs as a local process of the calling process. It follows the numbers and rules of
 * the DRMAA 1.0 C binding (drmaa.h), and gives each job JOB_NAME in its environment, as grid
 * engines do.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define DRMAA_ERRNO_SUCCESS 0
#define DRMAA_ERRNO_INVALID_ARGUMENT 4
#define DRMAA_ERRNO_NO_ACTIVE_SESSION 5
#define DRMAA_ERRNO_NO_MEMORY 6
#define DRMAA_ERRNO_ALREADY_ACTIVE_SESSION 11
#define DRMAA_ERRNO_DENIED_BY_DRM 17
#define DRMAA_ERRNO_INVALID_JOB 18
#define DRMAA_ERRNO_EXIT_TIMEOUT 23

#define DRMAA_PS_RUNNING 0x20
#define DRMAA_PS_DONE 0x30
#define DRMAA_PS_FAILED 0x40

#define DRMAA_CONTROL_TERMINATE 4

extern char **environ;

/* A template attribute; a scalar has one value. values ends with NULL. */
struct attr {
	char *name;
	char **values;
	struct attr *next;
};

typedef struct drmaa_job_template_s {
	struct attr *attrs;
} drmaa_job_template_t;

typedef struct drmaa_attr_values_s {
	char **values;
} drmaa_attr_values_t;

struct job {
	char id[32];
	pid_t pid;
	int finished; /* the process ended and stat holds its wait status */
	int reaped;   /* drmaa_wait has handed the status out */
	int stat;
	struct rusage usage;
	struct job *next;
};

static int active;
static char contact[256] = "localhost";
static struct job *jobs;
static int last_job_id;

static int fail(int code, char *diag, size_t diag_len, const char *format, ...)
{
	va_list args;
	if (diag != NULL && diag_len > 0) {
		va_start(args, format);
		vsnprintf(diag, diag_len, format, args);
		va_end(args);
	}
	return code;
}

static int put(char *out, size_t out_len, const char *value)
{
	snprintf(out, out_len, "%s", value);
	return DRMAA_ERRNO_SUCCESS;
}

static int no_session(char *diag, size_t diag_len)
{
	return fail(DRMAA_ERRNO_NO_ACTIVE_SESSION, diag, diag_len, "no active DRMAA session");
}

int drmaa_init(const char *contact_string, char *diag, size_t diag_len)
{
	if (active)
		return fail(DRMAA_ERRNO_ALREADY_ACTIVE_SESSION, diag, diag_len, "a DRMAA session is already active");
	if (contact_string != NULL && contact_string[0] != '\0')
		snprintf(contact, sizeof(contact), "%s", contact_string);
	active = 1;
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_exit(char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	active = 0;
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_get_contact(char *out, size_t out_len, char *diag, size_t diag_len)
{
	return put(out, out_len, contact);
}

int drmaa_version(unsigned int *major, unsigned int *minor, char *diag, size_t diag_len)
{
	*major = 1;
	*minor = 0;
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_get_DRM_system(char *out, size_t out_len, char *diag, size_t diag_len)
{
	return put(out, out_len, "DRMAA stand-in: jobs run as local processes");
}

int drmaa_get_DRMAA_implementation(char *out, size_t out_len, char *diag, size_t diag_len)
{
	return put(out, out_len, "DRMAA 1.0 stand-in library");
}

int drmaa_allocate_job_template(drmaa_job_template_t **jt, char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	*jt = calloc(1, sizeof(drmaa_job_template_t));
	if (*jt == NULL)
		return fail(DRMAA_ERRNO_NO_MEMORY, diag, diag_len, "out of memory");
	return DRMAA_ERRNO_SUCCESS;
}

/* The number of strings before the NULL that ends list, a char ** or NULL for none. */
static size_t count(const void *list)
{
	const char *const *strings = list;
	size_t n = 0;
	while (strings != NULL && strings[n] != NULL)
		n++;
	return n;
}

static void free_values(char **values)
{
	for (char **v = values; v != NULL && *v != NULL; v++)
		free(*v);
	free(values);
}

int drmaa_delete_job_template(drmaa_job_template_t *jt, char *diag, size_t diag_len)
{
	if (jt == NULL)
		return fail(DRMAA_ERRNO_INVALID_ARGUMENT, diag, diag_len, "no job template");
	while (jt->attrs != NULL) {
		struct attr *a = jt->attrs;
		jt->attrs = a->next;
		free(a->name);
		free_values(a->values);
		free(a);
	}
	free(jt);
	return DRMAA_ERRNO_SUCCESS;
}

static struct attr *find_attr(const drmaa_job_template_t *jt, const char *name)
{
	for (struct attr *a = jt->attrs; a != NULL; a = a->next)
		if (strcmp(a->name, name) == 0)
			return a;
	return NULL;
}

int drmaa_set_vector_attribute(drmaa_job_template_t *jt, const char *name, const char *values[], char *diag,
		size_t diag_len)
{
	if (jt == NULL || name == NULL || values == NULL)
		return fail(DRMAA_ERRNO_INVALID_ARGUMENT, diag, diag_len, "no job template, name or value");
	size_t n = count(values);
	char **copy = calloc(n + 1, sizeof(char *));
	struct attr *a = find_attr(jt, name);
	if (a == NULL && copy != NULL && (a = calloc(1, sizeof(struct attr))) != NULL) {
		a->name = strdup(name);
		a->next = jt->attrs;
		jt->attrs = a;
	}
	if (copy == NULL || a == NULL) {
		free(copy);
		return fail(DRMAA_ERRNO_NO_MEMORY, diag, diag_len, "out of memory");
	}
	for (size_t i = 0; i < n; i++)
		copy[i] = strdup(values[i]);
	free_values(a->values);
	a->values = copy;
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_set_attribute(drmaa_job_template_t *jt, const char *name, const char *value, char *diag, size_t diag_len)
{
	const char *values[] = { value, NULL };
	return drmaa_set_vector_attribute(jt, name, values, diag, diag_len);
}

static struct job *find_job(const char *job_id)
{
	for (struct job *j = jobs; j != NULL; j = j->next)
		if (job_id != NULL && strcmp(j->id, job_id) == 0)
			return j;
	return NULL;
}

static void update(struct job *j)
{
	if (!j->finished && wait4(j->pid, &j->stat, WNOHANG, &j->usage) == j->pid)
		j->finished = 1;
}

/* Whether an environment entry NAME=value names a variable that one of entries sets. */
static int set_in(const char *entry, char **entries)
{
	size_t n = strcspn(entry, "=");
	for (char **e = entries; e != NULL && *e != NULL; e++)
		if (strncmp(*e, entry, n) == 0 && (*e)[n] == '=')
			return 1;
	return 0;
}

int drmaa_run_job(char *job_id, size_t job_id_len, const drmaa_job_template_t *jt, char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	if (jt == NULL)
		return fail(DRMAA_ERRNO_INVALID_ARGUMENT, diag, diag_len, "no job template");
	struct attr *command = find_attr(jt, "drmaa_remote_command");
	if (command == NULL)
		return fail(DRMAA_ERRNO_DENIED_BY_DRM, diag, diag_len, "job rejected: the template has no drmaa_remote_command");
	struct attr *args = find_attr(jt, "drmaa_v_argv");
	struct attr *env = find_attr(jt, "drmaa_v_env");
	struct attr *name = find_attr(jt, "drmaa_job_name");
	struct attr *output = find_attr(jt, "drmaa_output_path");
	struct job *j = calloc(1, sizeof(struct job));
	size_t nargs = count(args != NULL ? args->values : NULL);
	size_t nenv = count(env != NULL ? env->values : NULL);
	size_t nenviron = count(environ);
	char **argv = calloc(nargs + 2, sizeof(char *));
	char **envp = calloc(nenv + nenviron + 2, sizeof(char *));
	char *job_name = NULL;
	if (j == NULL || argv == NULL || envp == NULL
			|| asprintf(&job_name, "JOB_NAME=%s", name != NULL ? name->values[0] : command->values[0]) < 0) {
		free(j);
		free(argv);
		free(envp);
		return fail(DRMAA_ERRNO_NO_MEMORY, diag, diag_len, "out of memory");
	}
	argv[0] = command->values[0];
	for (size_t i = 0; i < nargs; i++)
		argv[i + 1] = args->values[i];
	/* the template's entries replace the variables of the same name */
	size_t n = 0;
	for (size_t i = 0; i < nenv; i++)
		envp[n++] = env->values[i];
	envp[n++] = job_name;
	for (size_t i = 0; i < nenviron; i++)
		if (!set_in(environ[i], envp))
			envp[n++] = environ[i];

	posix_spawn_file_actions_t actions;
	posix_spawn_file_actions_init(&actions);
	if (output != NULL) {
		/* the path has the form [hostname]:path */
		const char *path = strchr(output->values[0], ':');
		path = path != NULL ? path + 1 : output->values[0];
		posix_spawn_file_actions_addopen(&actions, STDOUT_FILENO, path, O_WRONLY | O_CREAT | O_APPEND, 0644);
	}
	int error = posix_spawnp(&j->pid, argv[0], &actions, NULL, argv, envp);
	posix_spawn_file_actions_destroy(&actions);
	free(argv);
	free(envp);
	free(job_name);
	if (error != 0) {
		free(j);
		return fail(DRMAA_ERRNO_DENIED_BY_DRM, diag, diag_len, "job rejected: %s: %s", command->values[0],
				strerror(error));
	}
	snprintf(j->id, sizeof(j->id), "%d", ++last_job_id);
	j->next = jobs;
	jobs = j;
	return put(job_id, job_id_len, j->id);
}

int drmaa_job_ps(const char *job_id, int *remote_ps, char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	struct job *j = find_job(job_id);
	if (j == NULL)
		return fail(DRMAA_ERRNO_INVALID_JOB, diag, diag_len, "the job %s does not exist", job_id);
	update(j);
	if (!j->finished)
		*remote_ps = DRMAA_PS_RUNNING;
	else
		*remote_ps = WIFSIGNALED(j->stat) ? DRMAA_PS_FAILED : DRMAA_PS_DONE;
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wait(const char *job_id, char *job_id_out, size_t job_id_out_len, int *stat, signed long timeout,
		drmaa_attr_values_t **rusage, char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	struct job *j = find_job(job_id);
	if (j == NULL || j->reaped)
		return fail(DRMAA_ERRNO_INVALID_JOB, diag, diag_len, "the job %s does not exist", job_id);
	const struct timespec tick = { 0, 10000000 };
	for (long waited = 0; update(j), !j->finished; waited++) {
		if (timeout >= 0 && waited >= timeout * 100)
			return fail(DRMAA_ERRNO_EXIT_TIMEOUT, diag, diag_len, "the job %s is still running", job_id);
		nanosleep(&tick, NULL);
	}
	long cpu = (j->usage.ru_utime.tv_sec + j->usage.ru_stime.tv_sec) * 1000000L + j->usage.ru_utime.tv_usec
			+ j->usage.ru_stime.tv_usec;
	drmaa_attr_values_t *usage = malloc(sizeof(drmaa_attr_values_t));
	char **values = calloc(2, sizeof(char *));
	if (usage == NULL || values == NULL || asprintf(&values[0], "cpu=%ld.%06ld", cpu / 1000000, cpu % 1000000) < 0) {
		free(usage);
		free(values);
		return fail(DRMAA_ERRNO_NO_MEMORY, diag, diag_len, "out of memory");
	}
	usage->values = values;
	j->reaped = 1;
	*rusage = usage;
	*stat = j->stat;
	return put(job_id_out, job_id_out_len, j->id);
}

void drmaa_release_attr_values(drmaa_attr_values_t *values)
{
	if (values != NULL) {
		free_values(values->values);
		free(values);
	}
}

int drmaa_control(const char *job_id, int action, char *diag, size_t diag_len)
{
	if (!active)
		return no_session(diag, diag_len);
	struct job *j = find_job(job_id);
	if (j == NULL)
		return fail(DRMAA_ERRNO_INVALID_JOB, diag, diag_len, "the job %s does not exist", job_id);
	if (action != DRMAA_CONTROL_TERMINATE)
		return fail(DRMAA_ERRNO_INVALID_ARGUMENT, diag, diag_len, "only TERMINATE is supported");
	update(j);
	if (!j->finished)
		kill(j->pid, SIGTERM);
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wifexited(int *exited, int stat, char *diag, size_t diag_len)
{
	*exited = WIFEXITED(stat);
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wexitstatus(int *exit_status, int stat, char *diag, size_t diag_len)
{
	*exit_status = WEXITSTATUS(stat);
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wifsignaled(int *signaled, int stat, char *diag, size_t diag_len)
{
	*signaled = WIFSIGNALED(stat);
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wtermsig(char *signal, size_t signal_len, int stat, char *diag, size_t diag_len)
{
	const char *name = WIFSIGNALED(stat) ? sigabbrev_np(WTERMSIG(stat)) : NULL;
	snprintf(signal, signal_len, "%s%s", name != NULL ? "SIG" : "", name != NULL ? name : "");
	return DRMAA_ERRNO_SUCCESS;
}

int drmaa_wcoredump(int *core_dumped, int stat, char *diag, size_t diag_len)
{
	*core_dumped = WCOREDUMP(stat);
	return DRMAA_ERRNO_SUCCESS;
}

/* A job that ran has either exited or been signaled. */
int drmaa_wifaborted(int *aborted, int stat, char *diag, size_t diag_len)
{
	*aborted = !WIFEXITED(stat) && !WIFSIGNALED(stat);
	return DRMAA_ERRNO_SUCCESS;
}
